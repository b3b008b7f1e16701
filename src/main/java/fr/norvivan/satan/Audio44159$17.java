package fr.norvivan.satan;

final class Audio44159$17 implements InfoCallback {
    final AudioItem item;
    final Audio44159 outer;

    Audio44159$17(Audio44159 audio44159, AudioItem audioitem) {
        outer = audio44159;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackDetails trackdetails) {
        // Dialog 3 is removed first, and every info field is set before dialog 2 is shown.
        outer.removeDialog(3);
        Audio44159.stopSpinner(outer);
        outer.trackInfoTitle = item.title;
        if (trackdetails != null) {
            outer.trackInfoArtist = trackdetails.artist;
            outer.trackInfoAlbum = trackdetails.album;
            outer.trackInfoYear = trackdetails.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio44159.refreshTrackInfoView(outer);
        outer.showingTrackInfo = true;
        Audio44159.updateTrackInfoIndicator(outer);
        outer.showDialog(2);
    }
}
