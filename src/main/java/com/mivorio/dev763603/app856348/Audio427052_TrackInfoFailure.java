package com.mivorio.dev763603.app856348;

import android.widget.Toast;

/**
 * Runs when the track info lookup fails; the owner's track info fields keep their earlier values.
 */
final class Audio427052_TrackInfoFailure
    implements Runnable
{
    final Audio427052 owner;

    Audio427052_TrackInfoFailure(Audio427052 owner_)
    {
        owner = owner_;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The failure closes dialog 3 and opens no track info dialog.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
