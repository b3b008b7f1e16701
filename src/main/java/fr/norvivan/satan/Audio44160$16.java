package fr.norvivan.satan;

final class Audio44160$16 implements fr.norvivan.satan.StreamInfoTask.ResultCallback
{
	final Audio44160 owner;
	final AudioItem item;

	Audio44160$16(Audio44160 audio44160, AudioItem item)
	{
		this.owner = audio44160;
		this.item = item;
	}

	@Override
	public final void onResult(fr.norvivan.satan.MetadataResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String html, int response)
	{
		// Codes -3 and -1 keep the html in lastBadHtml. -2 and all other codes discard it.
		switch (response)
		{
		case -3:
			owner.lastBadHtml = html;
			return;

		case -1:
			owner.lastBadHtml = html;
			return;

		case -2:
			break;
		}
	}
}
