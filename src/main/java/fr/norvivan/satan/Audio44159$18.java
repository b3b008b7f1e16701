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
        Audio44159.access$5300(outer);
        Audio44159.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Audio44159.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
