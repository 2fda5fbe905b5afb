package it.weblink.ordini;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import it.weblink.Utils.NetworkOperation;
import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.dbmanager.BookmarkTextSearchLoginDBManager;
import it.weblink.login.PerformLogin;

import calvavo.abctools.PerformLoginABCTools;

/**Task che verifica che il tablet sia ancora abilitato.
 * Ogni MINUTI minuti esegue una richiesta passando come parametri username e password
 * e se questa fallisce invia il broadcast "agentNotRegistered"*/
public class AgentsValidityCheckService extends AsyncTask<Void, Void, Boolean>{

	private Context ctx;
	/**
	 * The delay between checks is 5 minutes, converted to 300000 ms in onPostExecute.
	 */
	private final int MINUTI = 5;				//minuti tra un check ed un altro

	public AgentsValidityCheckService(Context ctx){
		this.ctx = ctx;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// No network, or any exception, counts as still enabled. Only a login that completes and
		// returns false can trigger the broadcast.
		try{
			if(NetworkOperation.isNetworkConnected(ctx)){
				BookmarkTextSearchLoginDBManager dbManager = new BookmarkTextSearchLoginDBManager(ctx);
				boolean resultControl = login(dbManager);
				dbManager.close();
				return resultControl;
			}else
				return true;
		}catch(Exception e){
			return true;
		}
	}


	
	/**Tenta di eseguire un login recuperando i dati dal db e proprio per recuperarli
	 * ho bisogno di dbManager*/
	private boolean login(BookmarkTextSearchLoginDBManager dbManager){
		// The catalogoabc package uses its own login. Every other package also sends the device's
		// unique id.
		if(ctx.getApplicationContext().getPackageName().equals("it.weblink.catalogoabc"))
			return PerformLoginABCTools.executeLogin(dbManager.getUsername(), 
				dbManager.getPassword(),ctx,false);
		else
			return PerformLogin.executeLogin(dbManager.getUsername(), 
				dbManager.getPassword(), Procedure.getUniqueId(ctx), ctx);
	}

	@Override
	protected void onPostExecute(Boolean abilitato) {
		
		// The broadcast is sent only if one of the two login flags is set.
		if(!abilitato && (SharedData.seLogin1 || SharedData.seLogin2)){
			Intent intent = new Intent("agentNotRegistered");
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		}
		
		// Each run schedules the next one, so the check repeats every MINUTI minutes with no stop
		// condition.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new AgentsValidityCheckService(ctx).execute();
			}
		}, MINUTI * 60 * 1000);	//il * 1000 serve per renderlo in millisecondi
	}
}
