/*
 * Sets up one UWB ranging session with the linked phone and reports distance and azimuth.
 * prepare() picks a random 16-bit address and, for the host, a session id, then offers them
 * through the listener. Each offer from the peer goes to receive(), which opens a session toward
 * the peer's address. Session callbacks check that they still belong to the current open, so
 * replaced or stopped sessions fall silent.
 */
package com.bravafen.tactical;

import static com.bravafen.tactical.MainActivity.object;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.*;
import android.uwb.*;

import java.util.*;

import org.json.JSONObject;

/** UWB ranging over android.uwb: each side offers its address over the link, the host (controller) also the session id; the peer's offer opens the session. */
public class UwbRanger {
    public interface Listener{void event(JSONObject e);void offer(JSONObject p);}
    final Context context;
    final Listener listener;
    UwbManager manager;
    /**
     * Null until prepared and after stop(); receive() ignores offers while it is null.
     */
    Boolean host;
    /**
     * rangingWith holds the peer address of the session last opened, so repeated offers with that
     * address do not reopen it.
     */
    String address, rangingWith;
    int session;
    JSONObject peer;
    CancellationSignal opening;

    UwbRanger(Context context,Listener listener){this.context=context;this.listener=listener;}
    /** An offer that came before, as while paused, is used once prepared. */
    void prepare(boolean host){
        // stop() clears peer, so the offer is saved first and replayed after preparing.
        JSONObject kept=peer;stop();
        manager=context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_UWB)?context.getSystemService(UwbManager.class):null;
        if(manager==null){listener.event(object("type","uwb","state","unsupported","message","이 기기는 UWB 거리 측정을 지원하지 않습니다."));return;}
        // The address is four hex digits, e.g. 0x1a2 gives 01a2, and the session id is never
        // negative.
        Random random=new Random();this.host=host;address=String.format(Locale.ROOT,"%04x",random.nextInt(0x10000));session=random.nextInt(Integer.MAX_VALUE);
        // The session id is null on the joining side, so only the host's offer carries one.
        listener.offer(object("address",address,"session",host?session:null));
        if(kept!=null)receive(kept);
    }
    /** Offers come with every packet; once prepared, only a new peer address opens a session. */
    void receive(JSONObject offer){
        peer=offer;String to=offer.optString("address");
        // Skips when not prepared, when the offer has no address or repeats the current one, or
        // when this side is not host and the offer brings no session id.
        if(host==null||to.isEmpty()||to.equals(rangingWith)||!(host||offer.has("session")))return;
        // A pending open is cancelled; its callbacks stop counting as current once opening is
        // replaced below.
        if(opening!=null)opening.cancel();
        rangingWith=to;
        PersistableBundle p=new PersistableBundle();
        // Both ends use the same session id and channel, role 1 on the host and 0 on the joiner,
        // each naming the other's address as destination.
        p.putInt("session_id",host?session:offer.optInt("session"));p.putInt("device_role",host?1:0);p.putString("device_address",address);p.putString("dest_address",to);p.putInt("channel",9);
        Session s=new Session();
        // If opening throws, opening is reset so no earlier session counts as current.
        try{opening=s.signal=manager.openRangingSession(p,context.getMainExecutor(),s);}catch(RuntimeException e){opening=null;failed();}
    }
    void failed(){listener.event(object("type","uwb","state","error","message","UWB 거리 측정을 시작하지 못했습니다."));}
    void stop(){if(opening!=null)opening.cancel();opening=null;host=null;peer=null;rangingWith=null;}
    /** Callbacks of a session that has since been closed or replaced are ignored. */
    class Session implements RangingSession.Callback{
        CancellationSignal signal;
        /**
         * An open that was cancelled or superseded no longer matches opening.
         */
        boolean current(){return signal==opening;}
        public void onOpened(RangingSession s){if(current())s.start(new PersistableBundle());}
        public void onOpenFailed(int reason,PersistableBundle p){if(current())failed();}
        public void onStartFailed(int reason,PersistableBundle p){if(current())failed();}
        public void onClosed(int reason,PersistableBundle p){if(current())failed();}
        public void onReportReceived(RangingReport report){
            for(RangingMeasurement m:report.getMeasurements()){
                DistanceMeasurement d=m.getDistanceMeasurement();AngleOfArrivalMeasurement a=m.getAngleOfArrivalMeasurement();
                // Only measurements with a distance are reported; azimuth goes from radians to
                // degrees, e.g. π/2 gives 90, and is null without an angle.
                if(current()&&d!=null)listener.event(object("type","uwb","distance",d.getMeters(),"azimuth",a==null||a.getAzimuth()==null?null:Math.toDegrees(a.getAzimuth().getRadians())));
            }
        }
        public void onStarted(PersistableBundle p){}
        public void onReconfigured(PersistableBundle p){}
        public void onReconfigureFailed(int reason,PersistableBundle p){}
        public void onStopped(int reason,PersistableBundle p){}
        public void onStopFailed(int reason,PersistableBundle p){}
    }
}
