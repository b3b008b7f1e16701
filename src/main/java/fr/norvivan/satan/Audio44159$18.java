package fr.norvivan.satan;

final class Audio44159$18 implements Runnable {
    final AudioItem item;
    final Audio44159 outer;

    Audio44159$18(Audio44159 audio44159, AudioItem audioitem) {
        outer = audio44159;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same steps as the details callback, but with no details: only title and description are
        // filled.
        outer.removeDialog(3);
        Audio44159.stopSpinner(outer);
        Audio44159.updateTrackInfoIndicator(outer);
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
