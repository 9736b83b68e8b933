/*
 * Hosts a single-page web UI in a WebView that is served only from bundled assets under a fixed
 * origin, and links that page to Bluetooth, UWB ranging, an ARPA feed, orientation and shock
 * sensors, tones, vibration and document pickers. Native events reach the page by evaluating
 * window.onTactical, onArpa, onExperimentExport or onArpaImport. The page calls back through the
 * Tactical JavaScript interface, whose methods move to the UI thread. Shared flags gate the work:
 * events are dropped until the page calls ready, hardware starts only in the foreground, and
 * permission dialogs or a backgrounded connection defer actions to onResume. publish merges the
 * latest UWB offer and page telemetry into the data set on the BLE link.
 */
package com.bravafen.tactical;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements SensorEventListener {
    /**
     * Every page resource lives under this prefix, and shouldInterceptRequest maps paths under it
     * to asset files instead of fetching them.
     */
    static final String ORIGIN = "https://mmu-tactical.local/";
    WebView web;
    BleLink ble;
    UwbRanger uwb;
    ArpaFeed arpa;
    SensorManager sensors;
    ToneGenerator tone;
    /**
     * ready is set when the page calls Bridge.ready and cleared when an entry page is loaded
     * again, so emit drops events while no page listens; foreground follows onResume and onPause.
     */
    boolean ready, foreground, permissionPending;
    String pendingAction, pendingReport;
    /**
     * Boxed so that null means no UWB role is waiting for the next resume; true means host.
     */
    Boolean pendingUwbRole;
    /**
     * offer holds the last UWB payload and telemetry the last page state; both are reset to empty
     * objects whenever a session starts or ends.
     */
    JSONObject offer=new JSONObject();
    JSONObject telemetry=new JSONObject();
    final float[] rotation=new float[9], orientation=new float[3];
    /**
     * lastHeading and lastImpact are elapsedRealtime stamps that throttle sensor events; pauses is
     * a counter that makes older delayed teardowns stale.
     */
    long lastHeading, lastImpact, pauses;

    @Override public void onCreate(Bundle saved){
        super.onCreate(saved);
        getWindow().setStatusBarColor(0xFF030906);
        getWindow().setNavigationBarColor(0xFF030906);
        getWindow().setDecorFitsSystemWindows(false);
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF030906);
        web=new WebView(this);
        web.setBackgroundColor(0xFF030906);
        frame.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frame);
        frame.setOnApplyWindowInsetsListener((v,i)->{
            // Padding by the system bars, cutout and keyboard keeps the page clear of them;
            // returning CONSUMED stops the insets from reaching child views.
            Insets bars=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());
            v.setPadding(bars.left,bars.top,bars.right,bars.bottom);
            return WindowInsets.CONSUMED;
        });
        frame.requestApplyInsets();
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        // ARPA results reach window.onArpa only while in the foreground; a null json becomes a
        // literal null, and every other value is quoted as a JS string.
        arpa=new ArpaFeed((json,error)->{if(foreground&&!isDestroyed())web.evaluateJavascript("window.onArpa&&window.onArpa("+(json==null?"null":JSONObject.quote(json))+","+JSONObject.quote(error)+")",null);});
        web.addJavascriptInterface(new Bridge(),"Tactical");
        web.setWebViewClient(new WebViewClient(){
            @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){
                String dest=r.getUrl().toString();
                // Loading an entry page in the main frame stops ARPA, ends the Bluetooth session
                // and marks the page not ready until it calls ready again; returning false lets
                // the WebView load it.
                if(r.isForMainFrame()&&(dest.equals(ORIGIN)||dest.equals(ORIGIN+"index.html")||dest.equals(ORIGIN+"arpa.html"))){arpa.stop();disconnect();ready=false;return false;}
                Uri uri=r.getUrl(); String host=uri.getHost();
                // Every other navigation is blocked; only a user-tapped main-frame https link to
                // one of two listed hosts opens in an external viewer, and a missing viewer is
                // ignored.
                if(r.isForMainFrame()&&r.hasGesture()&&"https".equals(uri.getScheme())&&("www.navcen.uscg.gov".equals(host)||"www.imo.org".equals(host)))try{startActivity(new Intent(Intent.ACTION_VIEW,uri));}catch(ActivityNotFoundException ignored){}
                return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){
                String url=r.getUrl().toString();
                if(url.startsWith(ORIGIN)){
                    // The bare origin maps to index.html; for example, ORIGIN+"arpa.mjs" gives the
                    // file "arpa.mjs".
                    String file=url.substring(ORIGIN.length()); if(file.isEmpty())file="index.html";
                    // Only names on this list are served, with the type set by extension: .mjs and
                    // .js as JavaScript, .css as CSS and anything else as HTML. A query string
                    // makes the name miss the list.
                    if(Arrays.asList("index.html","style.css","app.mjs","nav.mjs","colregs.mjs","range-prediction.mjs","experiment.mjs","arpa.html","arpa.mjs","arpa-core.mjs","arpa.css","arpa-log.mjs","precision.js","precision.css").contains(file))
                        try{return new WebResourceResponse(file.endsWith(".mjs")||file.endsWith(".js")?"text/javascript":(file.endsWith(".css")?"text/css":"text/html"),"UTF-8",getAssets().open(file));}catch(IOException ignored){}
                }
                // Unlisted paths, unreadable assets and all other URLs get an empty text response.
                return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));
            }
        });
        sensors=(SensorManager)getSystemService(SENSOR_SERVICE);
        // A new UWB offer is stored and republished at once, so the peer gets it together with the
        // current telemetry.
        uwb=new UwbRanger(this,new UwbRanger.Listener(){public void event(JSONObject e){emit(e);}public void offer(JSONObject p){offer=p;publish();}});
        ble=new BleLink(this,new BleLink.Listener(){
            // A BLE error also stops UWB and drops the offer, so an old offer is not published
            // again.
            public void status(String s,String m){if(s.equals("error")){uwb.stop();offer=new JSONObject();}emit(object("type","ble","state",s,"message",m));}
            public void found(String a,String c){emit(object("type","device","address",a,"code",c));}
            // UWB is prepared only in the foreground; otherwise the role is stored in
            // pendingUwbRole and applied in onResume if the link is still active.
            public void connected(boolean host){emit(object("type","connected","host",host));getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);if(foreground)uwb.prepare(host);else pendingUwbRole=host;}
            // A packet may carry a uwb object, which goes to the ranger, and a state object, which
            // goes to the page as a peer event.
            public void packet(JSONObject p){JSONObject u=p.optJSONObject("uwb");if(u!=null)uwb.receive(u);JSONObject s=p.optJSONObject("state");if(s!=null)emit(object("type","peer","data",s));}
        });
        web.loadUrl(ORIGIN+"index.html");
    }
    /**
     * Takes keys and values in turn, e.g. object("type","shock","strength",6.2) gives
     * {"type":"shock","strength":6.2}; keys must be Strings, and a failed put stops the loop and
     * returns the pairs added so far.
     */
    static JSONObject object(Object... p){JSONObject o=new JSONObject();try{for(int i=0;i<p.length;i+=2)o.put((String)p[i],p[i+1]);}catch(JSONException ignored){}return o;}
    /**
     * Posted to the UI thread so evaluateJavascript runs there; the JSON text is inserted as a JS
     * object literal, and events are dropped before ready or after destroy.
     */
    void emit(JSONObject event){runOnUiThread(()->{if(ready&&!isDestroyed())web.evaluateJavascript("window.onTactical&&window.onTactical("+event+")",null);});}
    void publish(){if(ble!=null)ble.setData(object("v",1,"uwb",offer,"state",telemetry));}
    /**
     * Needs the three Bluetooth permissions, plus UWB_RANGING on devices with UWB. If any is
     * missing, the action is saved and request code 8 is sent. Otherwise any old UWB session and
     * shared state are cleared before hosting or scanning, and the empty payload is published.
     */
    void start(String action){
        if(!foreground)return;
        ArrayList<String> missing=new ArrayList<>();
        String[] required={Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_ADVERTISE,Manifest.permission.BLUETOOTH_CONNECT};
        for(String permission:required)if(checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED)missing.add(permission);
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_UWB)&&checkSelfPermission("android.permission.UWB_RANGING")!=PackageManager.PERMISSION_GRANTED)missing.add("android.permission.UWB_RANGING");
        if(!missing.isEmpty()){permissionPending=true;pendingAction=action;requestPermissions(missing.toArray(new String[0]),8);return;}
        pendingAction=null;pendingUwbRole=null;uwb.stop();offer=new JSONObject();telemetry=new JSONObject();
        if(action.equals("host"))ble.host();else ble.scan();publish();
    }
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){
        super.onRequestPermissionsResult(code,permissions,results);
        if(code!=8)return;
        // The request counts as granted only if at least one result came back and all of them were
        // granted, so an empty result array counts as denied.
        permissionPending=false;boolean granted=results.length>0;for(int r:results)granted&=r==PackageManager.PERMISSION_GRANTED;
        // If the activity went to the background in the meantime, pendingAction stays set and
        // onResume retries it.
        if(granted){if(foreground)start(pendingAction);}
        else{pendingAction=null;emit(object("type","ble","state","error","message","주변 기기·UWB 권한이 필요합니다. 설정에서 허용한 뒤 다시 연결하세요."));}
    }
    void startSensors(){
        // Needs both page readiness and the foreground, so it is called from onResume and from
        // Bridge.ready, and whichever runs last starts the sensors.
        if(!ready||!foreground)return;
        // Unregistering first prevents double registration when both callers run.
        sensors.unregisterListener(this);
        Sensor rotationSensor=sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), accelerometer=sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // Heading needs both a rotation-vector sensor and a magnetometer; without either, the page
        // is told the compass is unavailable.
        if(rotationSensor!=null&&sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)!=null)sensors.registerListener(this,rotationSensor,SensorManager.SENSOR_DELAY_GAME);
        else emit(object("type","sensor","message","나침반 센서를 사용할 수 없습니다."));
        if(accelerometer!=null)sensors.registerListener(this,accelerometer,SensorManager.SENSOR_DELAY_GAME);
    }
    @Override public void onSensorChanged(SensorEvent e){
        long now=SystemClock.elapsedRealtime(); if(!foreground)return;
        // Heading events are limited to at most one every 80 ms.
        if(e.sensor.getType()==Sensor.TYPE_ROTATION_VECTOR&&now-lastHeading>=80){
            lastHeading=now;SensorManager.getRotationMatrixFromVector(rotation,e.values);SensorManager.getOrientation(rotation,orientation);
            // The radian azimuth becomes 0–360 degrees, e.g. -90° gives 270; flat means pitch and
            // roll are both within 35°.
            double h=(Math.toDegrees(orientation[0])+360)%360;boolean flat=Math.abs(Math.toDegrees(orientation[1]))<35&&Math.abs(Math.toDegrees(orientation[2]))<35;
            emit(object("type","heading","heading",h,"quality",e.accuracy,"flat",flat));
        }else if(e.sensor.getType()==Sensor.TYPE_LINEAR_ACCELERATION&&now-lastImpact>700){
            double g=Math.sqrt(e.values[0]*e.values[0]+e.values[1]*e.values[1]+e.values[2]*e.values[2]);
            // The magnitude must exceed 5 m/s²; e.g. (3,4,0) gives exactly 5 and is not reported.
            if(g>5){lastImpact=now;emit(object("type","shock","strength",g));}
        }
    }
    @Override public void onAccuracyChanged(Sensor sensor,int accuracy){}
    /**
     * Clears any stored role, stops both radios, empties the shared payloads, lets the screen
     * sleep again and tells the page the link is idle.
     */
    void disconnect(){
        pendingUwbRole=null;
        ble.stop();uwb.stop();offer=new JSONObject();telemetry=new JSONObject();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        emit(object("type","ble","state","idle","message","연결을 종료했습니다."));
    }
    @Override public void onResume(){
        super.onResume();foreground=true;
        if(sensors!=null)startSensors();
        // A deferred action runs only when no permission dialog is still open; otherwise a stored
        // UWB role is applied only if the BLE link is still active.
        if(pendingAction!=null&&!permissionPending)start(pendingAction);
        else if(pendingUwbRole!=null){boolean host=pendingUwbRole;pendingUwbRole=null;if(ble.active)uwb.prepare(host);}
    }
    @Override public void onPause(){
        foreground=false;arpa.stop();if(sensors!=null)sensors.unregisterListener(this);
        // While a permission dialog covers the activity, the pause comes from that dialog, so the
        // session is kept.
        if(!permissionPending&&ble!=null){
            // An active, unreported session gets a grace period before it is torn down
            if(ble.active&&!ble.reported){long p=++pauses;new Handler(Looper.getMainLooper()).postDelayed(()->{if(p==pauses&&!foreground&&!isDestroyed()){disconnect();emit(object("type","pause"));}},30_000L);}
            else{disconnect();emit(object("type","pause"));}
        }
        super.onPause();
    }
    /**
     * ready is cleared first so that queued emits are dropped, and the interface is removed before
     * the WebView is destroyed.
     */
    @Override public void onDestroy(){ready=false;arpa.destroy();ble.destroy();uwb.stop();sensors.unregisterListener(this);if(tone!=null)tone.release();web.removeJavascriptInterface("Tactical");web.destroy();super.onDestroy();}
    void reportStatus(String message){web.evaluateJavascript("window.onExperimentExport&&window.onExperimentExport("+JSONObject.quote(message)+")",null);}
    /**
     * Request 44 is the CSV import picker and 43 is the report save dialog.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        // Reads the chosen file in 8 KB chunks and stops once the total would pass 2,000,000
        // bytes, then decodes it as UTF-8 and passes it quoted to window.onArpaImport; any read or
        // permission failure gives one error message.
        if(request==44){if(result==RESULT_OK&&data!=null&&data.getData()!=null)try(InputStream in=getContentResolver().openInputStream(data.getData());ByteArrayOutputStream out=new ByteArrayOutputStream()){if(in==null)throw new IOException();byte[]b=new byte[8192];int n;while((n=in.read(b))!=-1){if(out.size()+n>2_000_000)throw new IOException();out.write(b,0,n);}String csv=out.toString("UTF-8");web.evaluateJavascript("window.onArpaImport&&window.onArpaImport("+JSONObject.quote(csv)+")",null);}catch(IOException|SecurityException e){reportStatus("CSV 파일 읽기 실패 · 2 MB 이하 파일을 선택하세요.");}return;}
        if(request!=43)return;
        // The report is taken and cleared before the result is checked, so a cancelled save frees
        // the slot for the next saveReport.
        String content=pendingReport;pendingReport=null;
        if(result!=RESULT_OK||data==null||data.getData()==null){reportStatus("파일 저장을 취소했습니다. 기록은 앱을 닫기 전까지 남아 있습니다.");return;}
        if(content==null)return;
        // Opened in "w" mode, then the whole report is written as UTF-8 bytes; a null stream is
        // treated like an I/O failure.
        try(OutputStream out=getContentResolver().openOutputStream(data.getData(),"w")){if(out==null)throw new IOException("No output stream");out.write(content.getBytes(StandardCharsets.UTF_8));reportStatus("CSV 파일을 저장했습니다.");}catch(IOException|SecurityException error){reportStatus("파일을 저장하지 못했습니다. 저장 위치를 다시 선택하세요.");}
    }
    /**
     * Calls arrive on a WebView background thread, so each method moves to the UI thread before
     * touching activity state.
     */
    public class Bridge{
        @JavascriptInterface public void ready(){runOnUiThread(()->{ready=true;startSensors();emit(object("type","hardware","uwb",getPackageManager().hasSystemFeature(PackageManager.FEATURE_UWB),"device",Build.MANUFACTURER+" "+Build.MODEL,"android",Build.VERSION.RELEASE,"version",BuildConfig.VERSION_NAME));});}
        /**
         * ARPA starts only in the foreground, from the ARPA page, with a host shorter than 100
         * characters and a key of exactly 32 characters.
         */
        @JavascriptInterface public void arpaStart(String host,String key){runOnUiThread(()->{if(foreground&&host!=null&&host.length()<100&&key!=null&&key.length()==32&&(ORIGIN+"arpa.html").equals(web.getUrl()))arpa.start(host,key);});}
        @JavascriptInterface public void arpaStop(){runOnUiThread(()->arpa.stop());}
        @JavascriptInterface public void loadArpaReport(){runOnUiThread(()->{Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");try{startActivityForResult(intent,44);}catch(ActivityNotFoundException error){reportStatus("파일 선택기를 열 수 없습니다.");}});}
        @JavascriptInterface public void saveReport(String content){
            // The size check runs on the caller's thread before anything is queued.
            if(content==null||content.length()>2_000_000)return;
            // Only one save at a time: a call made while a report is still waiting for its dialog
            // result is ignored.
            runOnUiThread(()->{if(pendingReport!=null)return;pendingReport=content;Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv").putExtra(Intent.EXTRA_TITLE,"MMU-experiment-"+BuildConfig.VERSION_NAME+".csv");try{startActivityForResult(intent,43);}catch(ActivityNotFoundException error){pendingReport=null;reportStatus("이 기기에서 파일 저장 화면을 열 수 없습니다.");}});
        }
        @JavascriptInterface public void command(String action){runOnUiThread(()->{if(action.equals("host")||action.equals("scan"))start(action);else if(action.equals("disconnect"))disconnect();});}
        @JavascriptInterface public void join(String address){runOnUiThread(()->ble.join(address));}
        @JavascriptInterface public void send(String json){
            // Strings longer than 220 characters and malformed JSON are dropped; a parsed object
            // replaces the telemetry and is published.
            if(json.length()>220)return;
            try{JSONObject p=new JSONObject(json);runOnUiThread(()->{telemetry=p;publish();});}catch(JSONException ignored){}
        }
        /**
         * With vibrate, the sound is a 350 ms error tone, and without it a 130 ms beep; the
         * generator is created once at volume 40 and then reused, vibration is a 130 ms pulse at
         * amplitude 80, and any failure is ignored.
         */
        @JavascriptInterface public void effect(boolean sound,boolean vibrate){runOnUiThread(()->{try{if(sound){if(tone==null)tone=new ToneGenerator(AudioManager.STREAM_MUSIC,40);tone.startTone(vibrate?ToneGenerator.TONE_PROP_NACK:ToneGenerator.TONE_PROP_BEEP,vibrate?350:130);}if(vibrate){Vibrator v=getSystemService(Vibrator.class);if(v!=null)v.vibrate(VibrationEffect.createOneShot(130,80));}}catch(Exception ignored){}});}
    }
}
