package it.norrelin.arcodesdkInternal;

/**
 * The gallery for a vertical direction. The support library's pager turns pages sideways only,
 * so previous and next page the same way as in the horizontal gallery.
 */
public class VerticalGalleryActivity extends HorizontalGalleryActivity {
}
