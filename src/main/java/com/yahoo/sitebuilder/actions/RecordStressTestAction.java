/*
 * Records keyboard and mouse input as a shared list of replayable events and defines those event
 * types. Starting the action clears the list and pushes a RecordEventQueue onto the system event
 * queue. That queue appends an event for each key press or release and each mouse press, release,
 * move or drag, stamped with the milliseconds since the previous recorded event, then dispatches
 * normally. stopRecording pops the queue. PlayStressTestAction replays the list: each event sleeps
 * its delay and drives a shared Robot, and MouseMotion stores the pointer position it set.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Begin recording a stress test.
 *
 */

public class RecordStressTestAction extends AbstractAction
{
    /**
     * List of recorded events.
     */
    
    public static List <PlayStressTestAction.RobotEvent> events = new ArrayList <PlayStressTestAction.RobotEvent> ();

    /**
     * <code>Robot</code> for playback.
     */
    
    private static Robot robot;

    /**
     * Event queue that listens for events for recording purposes.
     */
     
    private static RecordEventQueue recordQueue;


    /**
     * Create the <code>RecordStressTestAction</code>.
     *
     * @param window the <code>SiteBuilderWindow</code> for which the action operates
     * @param actionName the tag for this action's name and other properties
     */
    public RecordStressTestAction(SiteBuilderWindow window, String actionName)
    {
        super(window, actionName);
    }


    /**
     * Returns the <code>Robot</code> for playback purposes.
     */
    
    private static Robot getRobot()
    {
        // The Robot is created on first use and shared by all events. If construction fails, the
        // stack trace is printed, the field stays null and null is returned, so the next call
        // tries again.
        if (robot == null)
        {
            try
            {
                robot = new Robot();
            }
            catch (AWTException e)
            {
                e.printStackTrace();
            }
        }
        
        return robot;
    }


    /////////////////////////////////////////////////////////////////
    //  RobotEvent implementations
    /////////////////////////////////////////////////////////////////
        
    
    /**
     * Key press robot event.
     */
    
    public static class KeyPress implements PlayStressTestAction.RobotEvent
    {
        private int keyCode;
        /**
         * Milliseconds to wait before acting, measured from the previously recorded event.
         */
        private int delay;

        public KeyPress(int keyCode, int delay)
        {
            this.keyCode = keyCode;
            this.delay = delay;
        }
        
        public void playback()
        {
            try
            {
                // Sleeping first reproduces the recorded gap before this input. An interrupt only
                // cuts the wait short, and the key is still pressed.
                Thread.sleep(delay);
            }
            catch (InterruptedException e)
            {
            }
            
            getRobot().keyPress(keyCode);
        }
        
        public String toString()
        {
            return "KeyPress[" + keyCode + ", " + delay + "]";
        }
    }

    /**
     * Key release robot event.
     */
    
    public static class KeyRelease implements PlayStressTestAction.RobotEvent
    {
        private int keyCode;
        private int delay;

        public KeyRelease(int keyCode, int delay)
        {
            this.keyCode = keyCode;
            this.delay = delay;
        }
        
        public void playback()
        {
            try
            {
                Thread.sleep(delay);
            }
            catch (InterruptedException e)
            {
            }
            
            getRobot().keyRelease(keyCode);
        }
        
        public String toString()
        {
            return "KeyRelease[" + keyCode + ", " + delay + "]";
        }
    }

    /**
     * Mouse press robot event.
     */
    
    public static class MousePress implements PlayStressTestAction.RobotEvent
    {
        private int button;
        private int delay;

        public MousePress(int button, int delay)
        {
            // Recorded MouseEvent button numbers 1 to 3 become the InputEvent masks that
            // Robot.mousePress expects; any other value is stored unchanged.
            if (button == 1) button = InputEvent.BUTTON1_MASK;
            else if (button == 2) button = InputEvent.BUTTON2_MASK;
            else if (button == 3) button = InputEvent.BUTTON3_MASK;
            
            this.button = button;
            this.delay = delay;
        }
        
        public void playback()
        {
            try
            {
                Thread.sleep(delay);
            }
            catch (InterruptedException e)
            {
            }
            
            getRobot().mousePress(button);
        }
        
        public String toString()
        {
            return "MousePress[" + button + ", " + delay + "]";
        }
    }

    /**
     * Mouse release robot event.
     */
    
    public static class MouseRelease implements PlayStressTestAction.RobotEvent
    {
        private int button;
        private int delay;

        public MouseRelease(int button, int delay)
        {
            // Uses the same number-to-mask conversion as MousePress, so a press and its matching
            // release use the same mask.
            if (button == 1) button = InputEvent.BUTTON1_MASK;
            else if (button == 2) button = InputEvent.BUTTON2_MASK;
            else if (button == 3) button = InputEvent.BUTTON3_MASK;
            
            this.button = button;
            this.delay = delay;
        }
        
        public void playback()
        {
            try
            {
                Thread.sleep(delay);
            }
            catch (InterruptedException e)
            {
            }
            
            getRobot().mouseRelease(button);
        }
        
        public String toString()
        {
            return "MouseRelease[" + button + ", " + delay + "]";
        }
    }

    /**
     * Mouse motion robot event.
     */
    
    public static class MouseMotion implements PlayStressTestAction.RobotEvent
    {
        /**
         * Absolute screen coordinates, already converted from component coordinates when recorded.
         */
        private int screenX;
        private int screenY;
        private int delay;
        
        public MouseMotion(int screenX, int screenY, int delay)
        {
            this.screenX = screenX;
            this.screenY = screenY;
            this.delay = delay;
        }
        
        public void playback()
        {
            try
            {
                Thread.sleep(delay);
            }
            catch (InterruptedException e)
            {
            }

            getRobot().mouseMove(screenX, screenY);
            
            // Storing where the robot put the pointer lets the playback loop compare the real
            // pointer with it before each event and stop when the user has moved the mouse.
            PlayStressTestAction.mouseX = screenX;
            PlayStressTestAction.mouseY = screenY;
        }
        
        public String toString()
        {
            return "MouseMotion[" + screenX + ", " + screenY + ", " + delay + "]";
        }
    }
    
    
    /**
     * Intercept the event queue to record robot scripts.
     */
    
    public static class RecordEventQueue extends EventQueue
    {
        /**
         * Time of the previously recorded event; each delay is measured from it, and the first
         * event's delay from when this queue was created.
         */
        long lastTime = System.currentTimeMillis();
        
	    /**
	     * Dispatch an event.
	     *
	     * @param event the <code>AWTEvent</code> to dispatch
	     */

        public void dispatchEvent(AWTEvent event)
        {
            int id = event.getID();
            long currentTime = System.currentTimeMillis();
            
            switch (id)
            {
                case KeyEvent.KEY_PRESSED:
                    // The gap is cast to int, and each recorded case then moves lastTime forward
                    // to now.
                    events.add(new KeyPress(((KeyEvent)event).getKeyCode(), (int)(currentTime - lastTime)));
                    lastTime = currentTime;
                    break;
                    
                case KeyEvent.KEY_RELEASED:
                    events.add(new KeyRelease(((KeyEvent)event).getKeyCode(), (int)(currentTime - lastTime)));
                    lastTime = currentTime;
                    break;
                    
                case MouseEvent.MOUSE_PRESSED:
                {
                    // Mouse coordinates are relative to the source component, so they are
                    // converted to screen coordinates for Robot.mouseMove.
                    Point p = new Point(((MouseEvent)event).getX(), ((MouseEvent)event).getY());
                    SwingUtilities.convertPointToScreen(p, (Component)event.getSource());
                    // A press becomes a timed move to the click point followed by a zero-delay
                    // press, so the wait falls before the move. For the second click of a double
                    // click the move delay is 0. The gap after the first release is dropped, and
                    // the second press replays right after it.
                    events.add(new MouseMotion(p.x, p.y, ((MouseEvent)event).getClickCount() < 2? (int)(currentTime - lastTime): 0));
                    events.add(new MousePress(((MouseEvent)event).getButton(), 0));
                    lastTime = currentTime;
                    break;
                }
                case MouseEvent.MOUSE_RELEASED:
                {
                    Point p = new Point(((MouseEvent)event).getX(), ((MouseEvent)event).getY());
                    SwingUtilities.convertPointToScreen(p, (Component)event.getSource());
                    // A release is recorded the same way: a timed move to the release point, then
                    // a zero-delay release, so a drag replays ending where it was released.
                    events.add(new MouseMotion(p.x, p.y, (int)(currentTime - lastTime)));
                    events.add(new MouseRelease(((MouseEvent)event).getButton(), 0));
                    lastTime = currentTime;
                    break;
                }
                // Moves and drags both become plain moves; during a drag the button is already
                // held by the earlier recorded press.
                case MouseEvent.MOUSE_MOVED:
                case MouseEvent.MOUSE_DRAGGED:
                {
                    Point p = new Point(((MouseEvent)event).getX(), ((MouseEvent)event).getY());
                    SwingUtilities.convertPointToScreen(p, (Component)event.getSource());
                    events.add(new MouseMotion(p.x, p.y, (int)(currentTime - lastTime)));
                    lastTime = currentTime;
                    break;
                }
            }
            
            // Recording does not consume input; every event is still dispatched as usual after any
            // recording.
            super.dispatchEvent(event);
        }
        
        /**
         * Widens access to EventQueue.pop, which is protected, so stopRecording can remove this
         * queue.
         */
        public void pop()
        {
            super.pop();
        }
    }
    
    
    /////////////////////////////////////////////////////////////////
    //  methods
    /////////////////////////////////////////////////////////////////
    

    public void actionPerformed(ActionEvent e)
    {
        // Stops any recording in progress first so a second recording queue is not pushed on top
        // of the first, then discards earlier events.
        stopRecording();
        
        events.clear();

        // restoreDefaultSettings runs on a plain background thread, while the queue itself is
        // created and pushed on the event dispatch thread.
        new Thread()
        {
            public void run()
            {
                try
                {
                    restoreDefaultSettings();
                    
                    //  Install the recording event queue on the event dispatch thread.
                    
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            EventQueue systemQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
                            
                            recordQueue = new RecordEventQueue();
                            // After push, events posted to the system queue are dispatched through
                            // recordQueue, which is how its dispatchEvent sees all input.
                            systemQueue.push(recordQueue);                            
                        }                   
                    });
                }
                catch (IOException e)
                {
                    Util.reportException(e);
                }
            }
        }.start();
    }
    

    private static void recursiveDelete(File file)
    {
        if (file.isDirectory())
        {
            File [] files = file.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                recursiveDelete(files[i]);
            }
        }

        file.delete();
    }


    /**
     * Called before recording and before playback; both callers report an IOException from it.
     */
    public static void restoreDefaultSettings() throws IOException
    {
    }
    
    
    public void stopRecording()
    {
        // Pops the queue and clears the field, so calling this again while not recording does
        // nothing.
        if (recordQueue != null)
        {
            recordQueue.pop();
            recordQueue = null;
        }
    }
}
