package it.norrelin.arcodesdkInternal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.norrelin.arcodesdk.ARCodeSDKActivity;

import org.json.JSONObject;

/**
 * Holds the web app's message tables ({ language: { key: text } }) and the preferred language,
 * and localizes texts and views with them.
 */
public class TextManager {

	private JSONObject messages = new JSONObject();
	private String preferredLanguage = null;

	public TextManager(ARCodeSDKActivity ctx) {
	}

	public void setSCoreMessages(JSONObject messages) {
		if (messages != null)
			this.messages = messages;
	}

	public void setSCorePreferredLanguage(String language) {
		preferredLanguage = language;
	}

	/** The text of the key in the preferred language, or the key itself when it has none. */
	public String localizedMessage(String key) {
		JSONObject table = preferredLanguage == null ? null : messages.optJSONObject(preferredLanguage);
		if (table == null || !table.has(key))
			return key;
		return table.optString(key);
	}

	/** Each TextView under the view holds a message key and gets its localized text. */
	public void localizeView(View v, TextProcessor processor) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String key = processor.processKey(tv.getText().toString());
			tv.setText(processor.processText(localizedMessage(key)));
		} else if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++)
				localizeView(group.getChildAt(i), processor);
		}
	}
}
