package fr.norvivan.satan;

final class Audio44159$17 implements InfoCallback {
    final AudioItem item;
    final Audio44159 outer;

    Audio44159$17(Audio44159 audio44159, AudioItem audioitem) {
        outer = audio44159;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        // Dialog 3 is removed first, and every info field is set before dialog 2 is shown.
        outer.removeDialog(3);
        Audio44159.access$5300(outer);
        outer.infoTitle = item.title;
        if (trackdetails != null) {
            outer.infoArtist = trackdetails.artist;
            outer.infoAlbum = trackdetails.album;
            outer.infoYear = trackdetails.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Audio44159.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio44159.access$5500(outer);
        outer.showDialog(2);
    }
}
