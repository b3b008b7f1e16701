package fr.norvivan.satan;

import android.widget.Toast;

final class Audio44160$19 implements Runnable
{
	final Audio44160 owner;

	Audio44160$19(Audio44160 audio44160)
	{
		this.owner = audio44160;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
