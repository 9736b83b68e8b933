/*
 * Runs a two-phone Bluetooth LE link in one of two roles. host() opens a GATT server with one
 * writable, notifying characteristic and advertises the service with a random 4-digit code. scan()
 * reports hosts with their codes, and join() connects as a GATT client, then raises the MTU,
 * discovers the service and enables notifications. Both roles then exchange one JSON payload:
 * setData() stores it and send() pushes it, while incoming bytes are parsed and passed on. Binder
 * callbacks post to the main thread and check that their session is still current; stop() resets
 * all of it.
 */
package com.bravafen.tactical;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.Context;
import android.os.*;

import java.util.*;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BLE link: the host advertises a 4-digit code and serves one characteristic that the joining
 * side writes and the host notifies. Listener calls run on the UI thread.
 */
public class BleLink {
    /**
     * CONFIG is the standard Client Characteristic Configuration descriptor, which a client writes
     * to turn notifications on.
     */
    static final UUID SERVICE=UUID.fromString("6d6d7500-7461-6374-6963-616c00000001"), DATA=UUID.fromString("6d6d7500-7461-6374-6963-616c00000002"), CONFIG=UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final ParcelUuid ID=new ParcelUuid(SERVICE);
    public interface Listener{void status(String state,String message);void found(String address,String code);void connected(boolean host);void packet(JSONObject p);}
    final Context context;
    final Listener listener;
    final Handler main=new Handler(Looper.getMainLooper());
    /**
     * reported becomes true once the link is up (peer connected on the host, notifications enabled
     * on the client) and gates client writes in send().
     */
    boolean active, reported;
    /**
     * The last payload set is kept so it can be sent again when the link comes up or notifications
     * are enabled; it is empty until setData().
     */
    byte[] data=new byte[0];
    BluetoothAdapter adapter;
    BluetoothGattServer server;
    BluetoothGatt gatt;
    BluetoothDevice peer;
    BluetoothGattCharacteristic characteristic;
    BluetoothLeScanner scanner;
    AdvertiseCallback advertising;

    BleLink(Context context,Listener listener){this.context=context;this.listener=listener;}
    static BluetoothGattService service(){
        BluetoothGattService s=new BluetoothGattService(SERVICE,BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c=new BluetoothGattCharacteristic(DATA,PROPERTY_WRITE|PROPERTY_NOTIFY,PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CONFIG,PERMISSION_READ|PERMISSION_WRITE));s.addCharacteristic(c);return s;
    }
    /**
     * Also refreshes the adapter field that later calls rely on; on false the error status has
     * already gone out.
     */
    boolean enabled(){
        adapter=context.getSystemService(BluetoothManager.class).getAdapter();
        if(adapter!=null&&adapter.isEnabled())return true;
        listener.status("error","블루투스를 켠 뒤 다시 시도하세요.");return false;
    }
    void host(){
        stop();if(!enabled())return;
        server=context.getSystemService(BluetoothManager.class).openGattServer(context,serverCallback);
        BluetoothGattService s=service();server.addService(s);characteristic=s.getCharacteristic(DATA);
        // Zero-padded so every code has four digits, e.g. 42 becomes 0042.
        String code=String.format(Locale.ROOT,"%04d",new Random().nextInt(10000));
        // Each callback checks advertising==this, so results from an advertisement that stop() or
        // a later host() replaced are ignored.
        advertising=new AdvertiseCallback(){
            public void onStartSuccess(AdvertiseSettings settings){main.post(()->{if(advertising==this)listener.status("hosting","코드 "+code+" · 상대를 기다리는 중");});}
            public void onStartFailure(int error){main.post(()->{if(advertising==this)fail("광고를 시작하지 못했습니다.");});}
        };
        active=true;
        // The code goes in the scan response, as beside the 128-bit UUID it won't fit in 31 bytes.
        adapter.getBluetoothLeAdvertiser().startAdvertising(new AdvertiseSettings.Builder().setConnectable(true).build(),new AdvertiseData.Builder().addServiceUuid(ID).build(),new AdvertiseData.Builder().addServiceData(ID,code.getBytes(UTF_8)).build(),advertising);
    }
    void scan(){
        stop();if(!enabled())return;
        scanner=adapter.getBluetoothLeScanner();active=true;
        scanner.startScan(List.of(new ScanFilter.Builder().setServiceUuid(ID).build()),new ScanSettings.Builder().build(),scanning);
        listener.status("scanning","주변 호스트를 찾는 중");
    }
    void join(String address){
        // Only acts while scanning; after a join or stop() the call does nothing.
        if(scanner==null)return;
        scanner.stopScan(scanning);scanner=null;
        gatt=adapter.getRemoteDevice(address).connectGatt(context,false,clientCallback,BluetoothDevice.TRANSPORT_LE);
        listener.status("connecting","연결하는 중");
    }
    void setData(JSONObject o){data=o.toString().getBytes(UTF_8);send();}
    void send(){
        if(characteristic==null)return;
        characteristic.setValue(data);
        // The host notifies its connected peer, and the client writes only once its descriptor
        // write has completed. Before either, the value is only stored on the characteristic,
        // ready for the next send().
        if(peer!=null)server.notifyCharacteristicChanged(peer,characteristic,false);else if(reported)gatt.writeCharacteristic(characteristic);
    }
    /**
     * The parse runs on the calling binder thread and only the delivery is posted; bytes that are
     * not a JSON object are dropped.
     */
    void receive(byte[] value){try{JSONObject p=new JSONObject(new String(value,UTF_8));main.post(()->listener.packet(p));}catch(JSONException ignored){}}
    /**
     * stop() runs first, so the listener sees the error with everything already torn down.
     */
    void fail(String message){stop();listener.status("error",message);}
    void stop(){
        if(advertising!=null)adapter.getBluetoothLeAdvertiser().stopAdvertising(advertising);
        if(scanner!=null)scanner.stopScan(scanning);
        if(gatt!=null){gatt.disconnect();gatt.close();}
        if(server!=null)server.close();
        // Clearing every handle makes callbacks that are still queued find themselves stale and do
        // nothing.
        active=reported=false;peer=null;characteristic=null;advertising=null;scanner=null;gatt=null;server=null;
    }
    void destroy(){stop();}
    final ScanCallback scanning=new ScanCallback(){
        public void onScanResult(int type,ScanResult r){
            byte[] code=r.getScanRecord().getServiceData(ID);
            // A host without service data is reported with an empty code. The scanner check drops
            // results that arrive after join() or stop().
            main.post(()->{if(scanner!=null)listener.found(r.getDevice().getAddress(),code==null?"":new String(code,UTF_8));});
        }
        public void onScanFailed(int error){main.post(()->{if(scanner!=null)fail("검색하지 못했습니다.");});}
    };
    final BluetoothGattServerCallback serverCallback=new BluetoothGattServerCallback(){
        // The first device to connect is the peer; its leaving ends the session.
        public void onConnectionStateChange(BluetoothDevice d,int status,int state){main.post(()->{
            if(server==null)return;
            // Only the first connection becomes the peer, and advertising stops then so no other
            // device finds the host.
            if(state==BluetoothProfile.STATE_CONNECTED&&peer==null){peer=d;adapter.getBluetoothLeAdvertiser().stopAdvertising(advertising);advertising=null;reported=true;listener.connected(true);send();}
            else if(state==BluetoothProfile.STATE_DISCONNECTED&&d.equals(peer))fail("연결이 끊어졌습니다.");
        });}
        // Every write is answered with success by echoing its value before the value is parsed.
        public void onCharacteristicWriteRequest(BluetoothDevice d,int id,BluetoothGattCharacteristic c,boolean prepared,boolean needsResponse,int offset,byte[] value){if(needsResponse)server.sendResponse(d,id,BluetoothGatt.GATT_SUCCESS,offset,value);receive(value);}
        // Notifications reach the peer once it enables them, so the data goes again then.
        public void onDescriptorWriteRequest(BluetoothDevice d,int id,BluetoothGattDescriptor descriptor,boolean prepared,boolean needsResponse,int offset,byte[] value){if(needsResponse)server.sendResponse(d,id,BluetoothGatt.GATT_SUCCESS,offset,value);main.post(BleLink.this::send);}
    };
    final BluetoothGattCallback clientCallback=new BluetoothGattCallback(){
        // The client steps along connect, then a 517-byte MTU request (the largest ATT allows),
        // then discovery, then the descriptor write, each started from the previous callback.
        public void onConnectionStateChange(BluetoothGatt g,int status,int state){if(state==BluetoothProfile.STATE_CONNECTED)g.requestMtu(517);else if(state==BluetoothProfile.STATE_DISCONNECTED)main.post(()->{if(g==gatt)fail("연결이 끊어졌습니다.");});}
        public void onMtuChanged(BluetoothGatt g,int mtu,int status){g.discoverServices();}
        public void onServicesDiscovered(BluetoothGatt g,int status){
            BluetoothGattCharacteristic c=g.getService(SERVICE).getCharacteristic(DATA);
            // Notifications need both the local registration and writing ENABLE_NOTIFICATION_VALUE
            // to the remote CONFIG descriptor; that write also makes the host send its data again.
            g.setCharacteristicNotification(c,true);BluetoothGattDescriptor d=c.getDescriptor(CONFIG);d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);g.writeDescriptor(d);
        }
        // Completion of the descriptor write marks the client as connected. It adopts the remote
        // characteristic for send() and pushes its current data once.
        public void onDescriptorWrite(BluetoothGatt g,BluetoothGattDescriptor d,int status){main.post(()->{if(g==gatt){characteristic=d.getCharacteristic();reported=true;listener.connected(false);send();}});}
        public void onCharacteristicChanged(BluetoothGatt g,BluetoothGattCharacteristic c){receive(c.getValue());}
    };
}
