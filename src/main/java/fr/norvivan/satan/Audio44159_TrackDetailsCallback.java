/*
 * InfoCallback for the asset and remote tag lookups that Audio44159 starts. onInfo fills the
 * activity's info fields from the details and the item, then replaces the progress dialog with the
 * info dialog. A null details object leaves artist, album and year empty, so their rows are
 * hidden.
 */
package fr.norvivan.satan;

final class Audio44159_TrackDetailsCallback implements InfoCallback {
    final AudioItem item;
    final Audio44159 outer;

    Audio44159_TrackDetailsCallback(Audio44159 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackDetails details) {
        // Dialog 3 is removed first, and every info field is set before dialog 2 is shown.
        outer.removeDialog(3);
        Audio44159.clearTrackInfoLookup(outer);
        outer.trackInfoTitle = item.title;
        if (details != null) {
            outer.trackInfoArtist = details.artist;
            outer.trackInfoAlbum = details.album;
            outer.trackInfoYear = details.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Tag lookups carry no stream status, so the shoutcast row is always hidden.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio44159.refreshTrackInfoView(outer);
        outer.showingTrackInfo = true;
        Audio44159.resetTrackInfoScroll(outer);
        outer.showDialog(2);
    }
}
