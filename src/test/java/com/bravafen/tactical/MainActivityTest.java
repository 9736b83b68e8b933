/*
 * Robolectric tests that drive MainActivity as its web page does: they call the Tactical
 * JavaScript bridge and read back every script the activity evaluates. Each test gets a fresh
 * activity with Bluetooth on and permissions granted. It then steps the fake Bluetooth server or
 * client, sensors, UWB adapter, file picker or a local HTTP server, and checks the resulting
 * scripts, BLE values or started intents. sent() idles the main looper before reading, since most
 * results reach the page through posted tasks.
 */
package com.bravafen.tactical;

import static com.bravafen.tactical.MainActivity.ORIGIN;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.*;
import android.uwb.*;
import android.webkit.*;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.*;
import java.net.InetSocketAddress;
import java.nio.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** A test a job (shared/JOBS.md), through MainActivity as the page reaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows=MainActivityTest.Page.class)
public class MainActivityTest {
    /** Records every script that MainActivity sends the page. */
    @Implements(WebView.class) public static class Page extends ShadowWebView {
        /**
         * Static so the Start runner can read it too; open() clears it for each new activity.
         */
        static final List<String> scripts=new ArrayList<>();
        /**
         * The callback is never invoked, so no script gets a return value under these tests.
         */
        @Implementation protected void evaluateJavascript(String script,ValueCallback<String> callback){scripts.add(script);}
    }
    static final String[] PERMISSIONS={"android.permission.BLUETOOTH_SCAN","android.permission.BLUETOOTH_ADVERTISE","android.permission.BLUETOOTH_CONNECT","android.permission.UWB_RANGING"};
    /**
     * KEY is the bearer token the local server accepts; PEER is the fake remote device's address.
     */
    static final String KEY="0123456789abcdef0123456789abcdef", PEER="AA:BB:CC:DD:EE:01";
    ActivityController<MainActivity> controller;
    MainActivity app;
    MainActivity.Bridge page;

    /** A phone with Bluetooth on and the app's permissions granted, its page loaded. */
    static ActivityController<MainActivity> open(){Page.scripts.clear();shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);grant(true);return Robolectric.buildActivity(MainActivity.class).setup();}
    static void grant(boolean granted){ShadowApplication a=shadowOf(RuntimeEnvironment.getApplication());if(granted)a.grantPermissions(PERMISSIONS);else a.denyPermissions(PERMISSIONS);}
    /**
     * Builds a java.lang.reflect.Proxy for the interface that routes every call to answer.
     */
    static <T> T fake(Class<T> type,InvocationHandler answer){return (T)Proxy.newProxyInstance(type.getClassLoader(),new Class<?>[]{type},answer);}
    /**
     * Answers getUrl and hasGesture; every other method answers true.
     */
    static WebResourceRequest request(String url,boolean gesture){return fake(WebResourceRequest.class,(p,m,a)->m.getName().equals("getUrl")?Uri.parse(url):m.getName().equals("hasGesture")?gesture:true);}
    /**
     * ready() plays the page's start-up call, after which the activity reports its version and
     * hardware.
     */
    @Before public void setUp(){controller=open();app=controller.get();page=(MainActivity.Bridge)shadowOf(app.web).getJavascriptInterface("Tactical");page.ready();}
    /**
     * Runs every posted main-thread task first, then returns all scripts since the last clear, not
     * only new ones.
     */
    String sent(){shadowOf(Looper.getMainLooper()).idle();return String.join("\n",Page.scripts);}
    void has(String script){String all=sent();assertTrue(all,all.contains(script));}
    BluetoothDevice peer(){return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER);}
    /**
     * Idles after each step so the posted server callbacks run before the next.
     */
    void hostConnected(){page.command("host");sent();shadowOf(app.ble.server).notifyConnection(peer());sent();}
    /**
     * Plays a write of json from the connected peer to the data characteristic with a response
     * requested, as the joining side sends its packet.
     */
    void peerWrites(String json){shadowOf(app.ble.server).notifyOnCharacteristicWriteRequest(peer(),1,app.ble.characteristic,false,true,0,json.getBytes(UTF_8));}
    String published(){return new String(app.ble.characteristic.getValue(),UTF_8);}
    /**
     * Completes the activity's next picker with result -1 (Activity.RESULT_OK) and the file's URI,
     * and returns the picker intent for checks.
     */
    Intent picked(File file){Intent picker=shadowOf(app).getNextStartedActivityForResult().intent;shadowOf(app).receiveResult(picker,-1,new Intent().setData(Uri.fromFile(file)));return picker;}
    /**
     * Lets the WebViewClient intercept url as a non-gesture request and returns "mime:body".
     */
    String body(String url)throws Exception{WebResourceResponse r=shadowOf(app.web).getWebViewClient().shouldInterceptRequest(app.web,request(url,false));return r.getMimeType()+":"+new String(r.getData().readAllBytes(),UTF_8);}

    @Test public void servesListedAssetsAndGuardsNavigation()throws Exception{
        WebViewClient client=shadowOf(app.web).getWebViewClient();
        assertEquals(ORIGIN+"index.html",shadowOf(app.web).getLastLoadedUrl());
        assertTrue(body(ORIGIN+"style.css").startsWith("text/css:body{"));
        // An asset name under another origin gets an empty text/plain answer rather than the
        // asset.
        assertEquals("text/plain:",body("https://example.com/style.css"));
        // Navigation within ORIGIN stays in the WebView; a gestured link elsewhere is handed to
        // one outside activity, exactly once.
        assertFalse(client.shouldOverrideUrlLoading(app.web,request(ORIGIN+"arpa.html",false)));
        assertTrue(client.shouldOverrideUrlLoading(app.web,request("https://www.imo.org/",true)));
        assertEquals("https://www.imo.org/",shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
    @Test public void readyReportsHardwareAndSensorsGiveHeadingAndShock(){
        has("\"version\":\"0.4.3\"");has("나침반");
        ShadowSensorManager sensors=shadowOf(app.sensors);
        // The sensors are added after start-up, so ready() is called again to let the activity
        // register for them.
        for(int type:new int[]{Sensor.TYPE_ROTATION_VECTOR,Sensor.TYPE_LINEAR_ACCELERATION,Sensor.TYPE_MAGNETIC_FIELD})sensors.addSensor(ShadowSensor.newInstance(type));
        page.ready();Page.scripts.clear();ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // A four-value array is sent as a rotation vector, the three-value one as linear
        // acceleration; the first quaternion turns 90° about z and the second is the identity.
        for(float[] v:new float[][]{{0,0,0.7071f,0.7071f},{0,0,0,1},{4,4,0}})sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(app.sensors.getDefaultSensor(v.length>3?Sensor.TYPE_ROTATION_VECTOR:Sensor.TYPE_LINEAR_ACCELERATION),v).build());
        assertEquals(1,sent().split("\"heading\":").length-1);
        // The 90° turn yields heading 270, and the (4,4,0) acceleration, about 5.7 m/s², yields a
        // shock.
        has("\"heading\":270.00");has("\"type\":\"shock\"");
    }
    /**
     * Delivers the permission result for request code 8 as the system dialog would, with r for
     * every name: 0 granted, -1 denied.
     */
    void answer(int r){shadowOf(app).internalCallDispatchActivityResult("@android:requestPermissions:",8,-1,new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",PERMISSIONS).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",new int[]{r,r,r,r}));}
    @Test public void hostAsksForPermissionsAndStartsOnceGranted(){
        grant(false);page.command("host");answer(-1);
        has("권한이 필요합니다");
        // A grant that arrives while paused does not start hosting; hosting begins on resume.
        page.command("host");controller.pause();grant(true);answer(0);
        assertEquals(8,shadowOf(app).getLastRequestedPermission().requestCode);
        assertNull(app.ble.server);
        controller.resume();
        has("\"state\":\"hosting\"");
    }
    @Test public void hostedLinkCarriesTelemetryAndPacketsUntilDisconnect(){
        hostConnected();
        assertTrue(sent().matches("(?s).*\"hosting\",\"message\":\"코드 \\d{4} · .*"));
        // No UWB feature is set here, so the ranger reports unsupported.
        has("\"type\":\"connected\",\"host\":true");has("\"unsupported\"");
        page.send("{\"lat\":35.1}");
        // The page's state is wrapped in a versioned envelope with the empty UWB offer before it
        // is published.
        assertEquals("{\"v\":1,\"uwb\":{},\"state\":{\"lat\":35.1}}",published());
        peerWrites("{\"v\":1,\"state\":{\"lat\":36}}");
        has("\"type\":\"peer\",\"data\":{\"lat\":36}");
        BluetoothGattServer server=app.ble.server;page.command("disconnect");
        assertTrue(shadowOf(server).isClosed());
        has("\"state\":\"idle\"");
    }
    @Test public void scanFindsHostAndJoins(){
        page.command("scan");
        // The host's service data: length, type, service UUID, code.
        byte[] record=ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN).put((byte)21).put((byte)0x21).putLong(BleLink.SERVICE.getLeastSignificantBits()).putLong(BleLink.SERVICE.getMostSignificantBits()).put("4821".getBytes()).array();
        app.ble.scanning.onScanResult(1,new ScanResult(peer(),ScanRecord.parseFromBytes(record),-50,0));
        has("{\"type\":\"device\",\"address\":\""+PEER+"\",\"code\":\"4821\"}");
        page.join(PEER);
        ShadowBluetoothGatt gatt=shadowOf(app.ble.gatt);
        // The connection runs the client chain (MTU, discovery, descriptor write) against the
        // service added here, after which the client writes its data.
        gatt.addDiscoverableService(BleLink.service());gatt.notifyConnection(PEER);
        has("\"type\":\"connected\",\"host\":false");
        assertTrue(new String(gatt.getLatestWrittenBytes(),UTF_8).startsWith("{\"v\":1,"));
    }
    @Test public void rangingReportReachesPageAsDistance(){
        // Turns on the UWB feature so prepare() finds a manager.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.uwb",true);
        RangingReport report=new RangingReport.Builder().addMeasurement(new RangingMeasurement.Builder().setRemoteDeviceAddress(UwbAddress.fromBytes(new byte[]{1,2})).setStatus(0).setElapsedRealtimeNanos(1).setDistanceMeasurement(new DistanceMeasurement.Builder().setMeters(2.5).setErrorMeters(0.1).setConfidenceLevel(1).build()).build()).build();
        ((ShadowUwbManager)Shadow.extract(app.getSystemService(UwbManager.class))).setUwbAdapter(fake(ShadowRangingSession.Adapter.class,(p,m,a)->{
            // The fake adapter answers opening by reporting the session opened and starting by
            // delivering the one report, so the whole ranging path runs synchronously.
            RangingSession.Callback c=(RangingSession.Callback)a[1];if(m.getName().equals("onOpen"))c.onOpened((RangingSession)a[0]);else if(m.getName().equals("onStart"))c.onReportReceived(report);return null;}));
        hostConnected();
        // The host's offer, session id included, rides in the published payload.
        assertTrue(published().contains("\"session\""));
        // The peer's offer with address 0102 opens the session.
        peerWrites("{\"v\":1,\"uwb\":{\"address\":\"0102\"}}");
        // The script ends after the distance, so a missing azimuth does not appear.
        has("{\"type\":\"uwb\",\"distance\":2.5}");
    }
    @Test public void pauseEndsLinkAtOnceOrAfterGraceForWaitingHost(){
        hostConnected();controller.pause();has("{\"type\":\"pause\"}");
        // A host still waiting for a peer is not ended after 20 s of pause.
        controller.resume();page.command("host");controller.pause();idle(20);
        // Resuming restarts the grace: after this second pause nothing ends within 20 s, but it
        // has ended by 30 s.
        controller.resume();Page.scripts.clear();controller.pause();idle(20);
        assertFalse(sent().contains("pause"));
        idle(10);has("{\"type\":\"pause\"}");
    }
    void idle(int seconds){shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));}
    @Test public void arpaFeedDeliversServedTargetsOnlyFromArpaPage()throws Exception{
        // Port 0 lets the system choose a free port; only the exact bearer KEY gets 200 with {},
        // anything else 401 with no body.
        HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
        server.createContext("/arpa",x->{boolean ok=("Bearer "+KEY).equals(x.getRequestHeaders().getFirst("Authorization"));x.sendResponseHeaders(ok?200:401,ok?2:-1);if(ok)x.getResponseBody().write("{}".getBytes());x.close();});
        server.start();String host="127.0.0.1:"+server.getAddress().getPort();
        try{
            // A start made before arpa.html is loaded, and one with a 31-character key, both leave
            // no poll running.
            page.arpaStart(host,KEY);app.web.loadUrl(ORIGIN+"arpa.html");page.arpaStart(host,KEY.substring(1));
            assertNull(app.arpa.poll);
            // Polling runs on the worker thread, so await retries until the answer has been
            // posted.
            page.arpaStart(host,KEY);await("window.onArpa(\"{}\",\"\")");
            // The header comparison is exact, so the upper-cased key gets a 401.
            page.arpaStart(host,KEY.toUpperCase());await("window.onArpa(null,\"ARPA 서버 응답 401\")");
        }finally{page.arpaStop();server.stop(0);}
    }
    /**
     * Waits up to about 5 s (100 × 50 ms), idling the looper each round, then asserts so a failure
     * shows all scripts.
     */
    void await(String script)throws InterruptedException{for(int i=0;i<100&&!sent().contains(script);i++)Thread.sleep(50);has(script);}
    @Test public void importsArpaCsvAndSavesExperimentCsv()throws Exception{
        File csv=File.createTempFile("arpa",".csv"), saved=File.createTempFile("experiment",".csv");Files.writeString(csv.toPath(),"id\n1\n");
        page.loadArpaReport();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT,picked(csv).getAction());
        // The file text reaches the page as a JavaScript string literal with its newlines escaped.
        has("window.onArpaImport(\"id\\n1\\n\")");
        // A file of 2,000,001 bytes is refused with a read failure.
        Files.write(csv.toPath(),new byte[2_000_001]);page.loadArpaReport();picked(csv);
        has("읽기 실패");
        page.saveReport("time,type,data\n");
        // The save picker suggests a name with the app version, and the picked file then receives
        // the CSV text.
        assertEquals("MMU-experiment-0.4.3.csv",picked(saved).getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("time,type,data\n",Files.readString(saved.toPath()));
        has("저장했습니다");
    }
    @Test public void effectPlaysBeepOrNackWithVibration(){
        // The second argument switches from the first tone to the second; the vibrator's recorded
        // duration is 130 ms.
        page.effect(true,false);page.effect(true,true);
        assertEquals(List.of("24/130","26/350"),ShadowToneGenerator.getPlayedTones().stream().map(t->t.type()+"/"+t.duration().toMillis()).toList());
        assertEquals(130,shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }
}
