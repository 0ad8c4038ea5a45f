package garriRel.GUI.Animations;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenGroup;
import aurelienribon.tweenengine.TweenManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Single background thread driving every tween, updated roughly every 20 ms.
 */
public class TweenLooper extends Thread {    
    
    private TweenManager manager    = null;
    private boolean active          = true;    
    private final long timeout      = 20;
    
    /**
     * The shutdown hook clears the loop flag so the thread exits on its next check.
     */
    private final Runnable onClose  = new Runnable() {
        @Override
        public void run() {
            active = false;
        }
    };
    
    
    /**
     * The constructor starts the thread, so creating the holder instance already begins looping.
     */
    private TweenLooper(){
        init();
    }
    

    
    private void init(){
        manager = new TweenManager();
        Runtime.getRuntime().addShutdownHook(new Thread(onClose));
        start();
    }
    @Override
    public void run(){
        while(active){
            manager.update();
            
            // Parks the thread while no tweens remain; addT and addG wake it with notify.
            if(manager.getTweenCount() == 0) {//Le tween finiscono?
                waitFor(); //mettiti in pausa...
            }
            
            try{
                Thread.sleep(timeout);
            }
            catch(InterruptedException ex){
                // Interruption stops the loop for good.
                ex.printStackTrace();
                active = false;
            }
        }
    }

    /**
     * Waits only while the manager is still empty, checked under the lock wakeThread takes, so no wake-up is lost.
     * Interruption is logged and the wait then returns, so the loop goes on.
     */
    public synchronized void waitFor() {
        try {
            if (manager.getTweenCount() == 0) wait();
        } catch (InterruptedException ex) {
            Logger.getLogger(TweenLooper.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public synchronized void wakeThread() {
        notify();
    }

    /**
     * Wakes the looper so a thread parked on an empty manager resumes updating.
     */
    public void addT(Tween t){
        this.manager.add(t);
        wakeThread();
    }
    
    public void addG(TweenGroup t){
        this.manager.add(t);
        wakeThread();
    }
    
     //Lazy loading del singleton tramite holder
    
 private static class TweenLooperHolder {
    /**
     * Holder idiom: built on first getInstance, with class init making it created once.
     */
    private static final TweenLooper INSTANCE = new TweenLooper();
 }

   public static TweenLooper getInstance() {
   return TweenLooperHolder.INSTANCE;
 }
}
