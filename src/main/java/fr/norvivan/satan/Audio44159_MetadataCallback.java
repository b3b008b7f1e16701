/*
 * Result callback for a stream status lookup started by Audio44159. A result goes to showTrackInfo
 * together with the item the lookup was made for. Some failures record the uri, so later lookups
 * of that stream are skipped.
 */
package fr.norvivan.satan;

final class Audio44159_MetadataCallback implements StreamInfoTask.ResultCallback {
    final AudioItem item;
    final Audio44159 outer;

    Audio44159_MetadataCallback(Audio44159 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(MetadataResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String uri, int failureCode) {
        // Only codes -3 and -1 store the uri in lastFailedUri. Other failure codes are ignored.
        if (failureCode == -3 || failureCode == -1) {
            outer.lastFailedUri = uri;
        }
    }
}
