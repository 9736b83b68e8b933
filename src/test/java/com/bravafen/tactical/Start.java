/*
 * Lets a person drive MainActivity by hand from a terminal under Robolectric. Each input line
 * either opens a URL through the WebView's navigation guard or calls a bridge method of the page,
 * and every script the activity sends the page is printed. A reader thread feeds lines into a
 * queue, while this thread alone runs the main looper, so activity code stays on one thread. End
 * of input ends the run.
 */
package com.bravafen.tactical;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JavascriptInterface;
import java.io.*;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's start: MainActivity with standard input as its page (see README); prints what the page is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows=MainActivityTest.Page.class)
public class Start {
    @Test public void run()throws Exception{
        MainActivity app=MainActivityTest.open().get();
        Object page=shadowOf(app.web).getJavascriptInterface("Tactical");
        BlockingQueue<String> lines=new LinkedBlockingQueue<>();
        // A NUL line marks end of input; reading on a separate thread lets the loop keep idling
        // the looper.
        new Thread(()->{new BufferedReader(new InputStreamReader(System.in,java.nio.charset.StandardCharsets.UTF_8)).lines().forEach(lines::add);lines.add("\0");}).start();
        List<String> scripts=MainActivityTest.Page.scripts;
        for(int shown=0;;){
            // The main looper runs while no line waits, so the ARPA feed's answers show.
            shadowOf(Looper.getMainLooper()).idle();
            while(shown<scripts.size())System.out.println(scripts.get(shown++));
            String line=lines.poll(100,TimeUnit.MILLISECONDS);
            if(line==null)continue;
            if(line.equals("\0"))return;
            // Appending a space makes the split always give two parts, e.g. "ready" becomes
            // "ready" and "".
            String[] call=(line.trim()+" ").split(" ",2);
            // A bad line, a missing argument or an exception from the called method is printed
            // rather than thrown, so the session goes on.
            try{
                if(call[0].equals("open")){
                    // Paths without a scheme resolve against ORIGIN, e.g. "open arpa.html".
                    String url=(call[1].contains("://")?"":MainActivity.ORIGIN)+call[1].trim();
                    // The request counts as a user gesture, so an outside link is handed off
                    // rather than loaded.
                    boolean blocked=shadowOf(app.web).getWebViewClient().shouldOverrideUrlLoading(app.web,MainActivityTest.request(url,true));
                    if(!blocked)app.web.loadUrl(url);
                    System.out.println((blocked?"not loaded ":"loaded ")+url);
                }else for(Method m:page.getClass().getMethods())if(m.getName().equals(call[0])&&m.isAnnotationPresent(JavascriptInterface.class)){
                    // The last parameter takes the rest of the line, spaces included.
                    Class<?>[] types=m.getParameterTypes();String[] words=call[1].trim().split(" ",types.length);Object[] args=new Object[types.length];
                    // Each argument stays a String unless its parameter is boolean.
                    for(int i=0;i<types.length;i++)args[i]=types[i]==boolean.class?Boolean.parseBoolean(words[i]):words[i];
                    m.invoke(page,args);
                }
            }catch(Exception e){System.out.println("failed: "+line+" ("+e+")");}
        }
    }
}
