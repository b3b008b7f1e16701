package fr.norvivan.satan;

final class Audio44160$18 implements Runnable
{
	final Audio44160 owner;
	final AudioItem item;

	Audio44160$18(Audio44160 audio44160, AudioItem item)
	{
		this.owner = audio44160;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio44160.stopSpinner(owner);
		// Unlike Audio44160$17, the indicator is updated here before showingTrackInfo becomes
		// true.
		Audio44160.updateTrackInfoIndicator(owner);
		owner.trackInfoTitle = item.title;
		// No details are available on this path, so every field except title and description is
		// cleared.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio44160.refreshTrackInfoView(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
