/*
 * Shows the result of a track-details lookup for one item. The owner's track-info fields are
 * filled from the details when present, then the view is refreshed and dialog 2 opens in place of
 * dialog 3.
 */
package fr.norvivan.satan;

final class Audio44160_TrackDetailsCallback implements InfoCallback
{
	final Audio44160 owner;
	final AudioItem item;

	Audio44160_TrackDetailsCallback(Audio44160 activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackDetails details)
	{
		// Dialog 3 is removed and the spinner stopped before dialog 2 is shown.
		owner.removeDialog(3);
		Audio44160.clearTrackInfoLookup(owner);
		// Title and description always come from the item, never from the details.
		owner.trackInfoTitle = item.title;
		// With null details, artist, album and year are cleared so values from an earlier track
		// are not shown.
		if (details != null)
		{
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is cleared whatever the details hold.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio44160.refreshTrackInfoView(owner);
		// The flag is set before resetTrackInfoScroll runs.
		owner.showingTrackInfo = true;
		Audio44160.resetTrackInfoScroll(owner);
		owner.showDialog(2);
	}
}
