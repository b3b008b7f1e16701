/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package fr.norvivan.satan;

import android.widget.Toast;

final class Audio44160_TrackInfoFailed implements Runnable
{
	final Audio44160 owner;

	Audio44160_TrackInfoFailed(Audio44160 activity)
	{
		this.owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
