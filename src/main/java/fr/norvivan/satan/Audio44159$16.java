package fr.norvivan.satan;

final class Audio44159$16 implements StreamInfoTask.ResultCallback {
    final AudioItem item;
    final Audio44159 outer;

    Audio44159$16(Audio44159 audio44159, AudioItem audioitem) {
        outer = audio44159;
        item = audioitem;
    }

    @Override
    public final void onResult(MetadataResult metadataresult) {
        outer.showTrackInfo(item, metadataresult);
    }

    @Override
    public final void onFailure(String s, int i) {
        // Only codes -3 and -1 store s in lastBadHtml. Other failure codes are ignored.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
