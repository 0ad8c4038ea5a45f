/*
 * Android calls onReceive for each broadcast this receiver gets; each call logs a line, then asks
 * the shared NetworkChecker instance to check the connection again.
 */
package mio.prova.corcomo2.Network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import garriRel.Helper.Develop;
import garriRel.Networking.NetworkChecker;

public class BroadcastReceiverConnectionEvent extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Develop.log(getClass(), "Inizializzato");
		NetworkChecker.getInstance().checkConnection();
	}

}
