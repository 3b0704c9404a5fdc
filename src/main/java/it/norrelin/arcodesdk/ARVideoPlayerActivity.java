/*
 * Plays the video whose URL comes in the launching Intent's "ARWebActivity.URL" extra, and closes
 * when playback completes or when the video or its container is tapped. Every exit goes through
 * finishWithSuccess, which pauses playback and then sets the same result code. The layout and view
 * ids are looked up by name at run time, so the host app must supply resources with those names.
 */
package it.norrelin.arcodesdk;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.androidquery.AQuery;

public class ARVideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener
{
    private int _R_layout_arcodesdk_activity_video_player;
    private int _R_id_arcodesdk_video_player;
    private int _R_id_arcodesdk_video_player_container;
    private VideoView vv;
    
    public ARVideoPlayerActivity()
    {
        vv = null;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle("");
        
        // getIdentifier searches the application's package and returns 0 when no resource has that
        // name.
        _R_layout_arcodesdk_activity_video_player = this.getResources().getIdentifier("arcodesdk_activity_video_player", "layout", this.getApplication().getPackageName());
        _R_id_arcodesdk_video_player = this.getResources().getIdentifier("arcodesdk_video_player", "id", this.getApplication().getPackageName());
        _R_id_arcodesdk_video_player_container = this.getResources().getIdentifier("arcodesdk_video_player_container", "id", this.getApplication().getPackageName());

        setContentView(_R_layout_arcodesdk_activity_video_player);
        vv = (VideoView) findViewById(_R_id_arcodesdk_video_player);

        String url = getIntent().getExtras().getString("ARWebActivity.URL");
        // A missing URL becomes an empty string before it is parsed.
        if (url == null) { url = ""; }
        vv.setVideoURI(Uri.parse(url));
        AQuery aq = new AQuery(this);
        // AQuery calls the handler method named in the string, so these public View-taking methods
        // must keep their names.
        aq.id(vv).clicked(this, "videoClicked");
        vv.setOnCompletionListener(this);
        
        View pv = findViewById(_R_id_arcodesdk_video_player_container);
        aq.id(pv).clicked(this, "videoContainerClicked");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Starts playback on every return to the foreground, not only on creation.
        if (vv != null)
        {
            vv.start();
        }
    }
    
    public void videoClicked(View v)
    {
        finishWithSuccess();
    }
    
    public void videoContainerClicked(View v)
    {
        finishWithSuccess();
    }
    
    private void finishWithSuccess()
    {
        if (vv != null)
        {
            vv.pause();
        }
        
        setResult(69);
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer arg0)
    {
        finishWithSuccess();
    }
    
}
