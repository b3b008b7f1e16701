/*
 * Shows track info for an item from its own title and description only. It closes dialog 3, ends
 * the lookup, fills the owner's track-info fields, refreshes the view and opens dialog 2.
 */
package fr.norvivan.satan;

final class Audio44160_ShowTrackInfoWithoutDetails implements Runnable
{
	final Audio44160 owner;
	final AudioItem item;

	Audio44160_ShowTrackInfoWithoutDetails(Audio44160 activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio44160.clearTrackInfoLookup(owner);
		// Unlike Audio44160_TrackDetailsCallback, the scroll is reset here before showingTrackInfo
		// becomes true.
		Audio44160.resetTrackInfoScroll(owner);
		owner.trackInfoTitle = item.title;
		// No details are available on this path, so every field except title and description is
		// cleared.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The view is refreshed only after every field is set, so it never shows a mix of this
		// item's values and the previous track's.
		Audio44160.refreshTrackInfoView(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
