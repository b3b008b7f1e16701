/*
 * Runnable that Audio44159 posts when an asset cannot be opened. It swaps the progress dialog for
 * the info dialog, filled only with the item's title and description. It runs through the
 * activity's handler, so it can touch the dialogs directly.
 */
package fr.norvivan.satan;

final class Audio44159_ShowTrackInfoWithoutDetails implements Runnable {
    final AudioItem item;
    final Audio44159 outer;

    Audio44159_ShowTrackInfoWithoutDetails(Audio44159 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the details callback, but with no details: only title and description are
        // filled.
        outer.removeDialog(3);
        Audio44159.clearTrackInfoLookup(outer);
        Audio44159.resetTrackInfoScroll(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio44159.refreshTrackInfoView(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
