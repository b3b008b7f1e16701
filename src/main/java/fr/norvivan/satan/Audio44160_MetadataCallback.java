/*
 * Passes a stream-info lookup's result to the owning Audio44160 screen for display; on failure it
 * may record the failed uri on that screen instead.
 */
package fr.norvivan.satan;

final class Audio44160_MetadataCallback implements StreamInfoTask.ResultCallback
{
	final Audio44160 owner;
	final AudioItem item;

	Audio44160_MetadataCallback(Audio44160 activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onResult(MetadataResult result)
	{
		// The item given at construction decides which track the info is shown for; the result
		// only adds details to it.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String uri, int failureCode)
	{
		// Codes -3 and -1 keep the uri in lastFailedUri. -2 and all other codes discard it.
		switch (failureCode)
		{
		case -3:
			owner.lastFailedUri = uri;
			return;

		case -1:
			owner.lastFailedUri = uri;
			return;

		case -2:
			break;
		}
	}
}
