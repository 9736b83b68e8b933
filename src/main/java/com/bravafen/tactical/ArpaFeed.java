/*
 * Polls an HTTP endpoint once a second on one background thread and hands each outcome to the
 * listener on the main thread. start() replaces any earlier poll. stop() clears the shared poll
 * handle, which makes results already queued be dropped. destroy() also ends the thread.
 */
package com.bravafen.tactical;

import android.os.*;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.*;

/** Polls http://host/arpa each second on a background thread; answers reach the listener on the main thread, none after stop(). */
public class ArpaFeed {
    public interface Listener{void result(String json,String error);}
    final Listener listener;
    final Handler main=new Handler(Looper.getMainLooper());
    final ScheduledExecutorService worker=Executors.newSingleThreadScheduledExecutor();
    volatile Future<?> poll;

    ArpaFeed(Listener listener){this.listener=listener;}
    void start(String host,String key){
        stop();
        // A one-slot array lets the task see its own Future, which exists only after scheduling
        // returns.
        Future<?>[] self=new Future<?>[1];
        // Fixed delay means the next request starts a second after the previous one ends, so a
        // slow server (up to 3 s connect plus 3 s read) spaces polls out rather than stacking
        // them.
        self[0]=poll=worker.scheduleWithFixedDelay(()->{
            String json=null,error=null;
            try{
                HttpURLConnection c=(HttpURLConnection)new URL("http://"+host+"/arpa").openConnection();
                c.setConnectTimeout(3000);c.setReadTimeout(3000);c.setRequestProperty("Authorization","Bearer "+key);
                try{int code=c.getResponseCode();if(code==200)json=new String(c.getInputStream().readAllBytes(),StandardCharsets.UTF_8);else error="ARPA 서버 응답 "+code;}finally{c.disconnect();}
            }catch(IOException|RuntimeException e){error="ARPA 서버에 연결할 수 없습니다.";}
            // The result is delivered only while this task is still the current poll.
            String j=json,m=error;main.post(()->{if(poll==self[0])listener.result(j,m);});
        },0,1,TimeUnit.SECONDS);
    }
    /**
     * cancel(false) lets a request in flight finish; its posted result is then dropped because
     * poll no longer matches.
     */
    void stop(){Future<?> p=poll;poll=null;if(p!=null)p.cancel(false);}
    void destroy(){stop();worker.shutdownNow();}
}
