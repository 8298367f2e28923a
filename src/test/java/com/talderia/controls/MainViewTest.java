/*
 * Checks what MainActivity's MainView draws and what a tap on it starts, with Robolectric running
 * the activity against a Panel whose registers each test presets. Start sets the registers and
 * builds the activity. Poll waits in real time for the poll thread, then advances the main looper.
 * Screen renders the view into a bitmap, and Cell and Text read that bitmap by grid position. Tap
 * sends a down and an up at one point and returns the activity it started, if any. Start must run
 * before Screen, Tap or the view fields are used, since it fills controller and view.
 */
package com.talderia.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talderia.Panel;
import com.talderia.fdm.LoopCard;
import com.talderia.fdm.entities.Group;
import com.talderia.fdmsys.DeviceInfoActivity;
import com.talderia.fdmsys.MainActivity;
import com.talderia.fdmsys.R;
import com.talderia.mcframe.MCFacade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The panel's grid as MainActivity starts it against the bus stand-in (loop 1 of nodes.csv).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainViewTest {

    /**
     * Colours are matched exactly against single pixels, so any change to a card's paint or layout
     * that moves these pixels makes the checks fail.
     */
    private static final int GREY = Color.argb(255, 235, 235, 235);
    private static final int RED = 0xFFE00000, LIGHT_GREY = 0xFF808080, YELLOW_ON = 0xFFFF8F00;
    /**
     * Icon colours, as read at offset (73, 8) from a card's corner.
     */
    private static final int OPEN2 = 0xFFAD1457, OPEN1 = 0xFF00838F, CLOSE2 = 0xFF212121, CLOSE1 = 0xFF4E342E,
            LINKAGE = 0xFF455A64;

    /**
     * A new Panel for each test, so register values and recorded lines don't carry over from one
     * test to the next.
     */
    private Panel bus;
    private ActivityController<MainActivity> controller;
    /**
     * Found by R.id.mainView in Start, and null until then.
     */
    private MainView view;

    @Before
    public void setUp() throws Exception {
        bus = new Panel();
    }

    private void Start(String... registers) throws Exception {
        // The registers are on the bus before setup() creates and starts MainActivity.
        bus.Set(registers);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        view = controller.get().findViewById(R.id.mainView);
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the bus and clearing the setting sit in finally, so a failing activity teardown
        // still leaves no running bus and no leftover setting for the next test.
        try {
            controller.pause().stop().destroy();
        } finally {
            bus.Stop();
            Panel.Setting(null);
        }
    }

    // lets the poll thread read the bus, then runs MainActivity's next refresh
    private void Poll() throws InterruptedException {
        // The sleep is real time because the poll thread runs outside Robolectric's paused main
        // looper; idleFor then moves the looper clock by one second so the delayed refresh runs.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Bitmap Screen() {
        // Ten columns of 96 px end at x 959, inside this width.
        Bitmap bitmap = Bitmap.createBitmap(1089, 1200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // a pixel of the card at uiPosition, dx and dy from its corner
    private static int Cell(Bitmap screen, int uiPosition, int dx, int dy) {
        // Positions are 1-based, ten to a row, on a 96 by 53 grid. Position 12 gives column 11 %
        // 10 = 1 and row 11 / 10 = 1, so its corner is at (96, 53).
        return screen.getPixel((uiPosition - 1) % 10 * 96 + dx, (uiPosition - 1) / 10 * 53 + dy);
    }

    // whether the card's band of rows holds blue text
    private static boolean Text(Bitmap screen, int uiPosition, int top, int bottom) {
        // Scans the band's rows inclusive and x from 3 to 55, and returns on the first pixel with
        // blue above 128 and red and green below it. A band with no such pixel returns false.
        for (int y = top; y <= bottom; y++) {
            for (int x = 3; x < 56; x++) {
                int pixel = Cell(screen, uiPosition, x, y);
                if (Color.blue(pixel) > 128 && Color.green(pixel) < 128 && Color.red(pixel) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    private Intent Tap(float x, float y) {
        // Down and up share one timestamp, so the pair is an immediate tap; idle() then runs the
        // click work posted to the main looper.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the tap started nothing; Robolectric removes the intent it hands back,
        // so a later Tap sees only newer starts.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void startLaysPlaceholdersThenPaintsPolledNodes() throws Exception {
        Start();
        // Before any poll, position 1 still has the grey placeholder.
        assertEquals(GREY, Cell(Screen(), 1, 30, 5));
        assertNull(Tap(30, 10)); // no loop card drawn yet
        Poll();
        assertEquals(Color.GREEN, Cell(Screen(), 1, 30, 5));
        // Loop 1's nodes fill positions 1 to 12, as the demo test shows, so position 13 keeps the
        // placeholder.
        assertEquals(GREY, Cell(Screen(), 13, 30, 5));
    }

    @Test
    public void stateViewShowsColoursIconsAndLights() throws Exception {
        Start("1 0000 0004", "1 0001 0010", "1 000B 0001"); // closing; door fault; linkage left door
        Poll();
        // One bitmap serves every check below, since nothing changes the view between them.
        Bitmap screen = Screen();
        assertEquals(Color.GREEN, Cell(screen, 1, 30, 5));
        assertEquals(Color.YELLOW, Cell(screen, 2, 30, 5));
        assertEquals(Color.BLUE, Cell(screen, 12, 30, 5));
        assertEquals(GREY, Cell(screen, 13, 30, 5));
        // Expected icon colours for positions 1 to 9, in order.
        int[] icons = { OPEN2, OPEN1, CLOSE2, CLOSE1, OPEN2, OPEN1, CLOSE2, CLOSE1, CLOSE2 };
        for (int i = 0; i < icons.length; i++) {
            assertEquals("icon of node " + (i + 1), icons[i], Cell(screen, i + 1, 73, 8));
        }
        // Position 12's status word sits at register 0x000B, the one set with the linkage bit.
        assertEquals(LINKAGE, Cell(screen, 12, 73, 8));
        assertEquals(RED, Cell(screen, 1, 12, 30)); // closing
        assertEquals(LIGHT_GREY, Cell(screen, 1, 50, 30)); // two leaves, not both closed
        assertEquals(RED, Cell(screen, 3, 50, 30)); // closed door opened
        assertEquals(YELLOW_ON, Cell(screen, 2, 85, 30));
        assertEquals(LIGHT_GREY, Cell(screen, 1, 85, 30));
        assertTrue(Text(screen, 1, 11, 20)); // group-device
        assertTrue(Text(screen, 1, 40, 49)); // MAC

        bus.Set("1 0601 0002"); // loop card short, read once the linkage commands' 5 s have passed
        // The wait is real time, outside the looper's clock; after it, position 1 shows yellow.
        Thread.sleep(5000);
        Poll();
        assertEquals(Color.YELLOW, Cell(Screen(), 1, 30, 5));
    }

    @Test
    public void positionViewCutsLinesOf7() throws Exception {
        Start();
        Poll();
        // The position view needs no poll, because the next draw already uses it.
        view.useState = false;
        Bitmap screen = Screen();
        assertEquals(Color.GREEN, Cell(screen, 1, 88, 44));
        // Bands 4–10, 16–22 and 28–34 are a card's first, second and third text lines.
        assertFalse(Text(screen, 1, 4, 10)); // 3 characters: second line only
        assertTrue(Text(screen, 1, 16, 22));
        assertTrue(Text(screen, 2, 16, 22)); // 10 characters: two lines
        assertFalse(Text(screen, 2, 28, 34));
        assertTrue(Text(screen, 3, 28, 34)); // 16 characters: three lines
        assertTrue(Text(screen, 4, 4, 10)); // "-": 暂未编辑 on the first line
        assertFalse(Text(screen, 4, 16, 22));
    }

    @Test
    public void groupViewFollowsTheGroupAcrossLoops() throws Exception {
        Start();
        Poll();
        // The group holds nodes from two different loop cards, taken by their keys in
        // getDeviceNodes, so group view has to show nodes from more than one loop.
        Group group = new Group();
        group.getDeviceNodes().add(((LoopCard) MCFacade.Instance().GetDevice(2, 2)).getDeviceNodes().get(1));
        group.getDeviceNodes().add(((LoopCard) MCFacade.Instance().GetDevice(1, 1)).getDeviceNodes().get(4));
        view.groups.put(1, group);
        view.showGroup = true;
        view.baseGroup = 1;
        // ClearStatue makes the next refresh repaint, and idleFor runs that refresh without
        // waiting for a bus poll.
        view.ClearStatue();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap screen = Screen();
        // Nodes are drawn in the order they were added to the group: the first at position 1, the
        // second at position 2.
        assertEquals(CLOSE2, Cell(screen, 1, 73, 8));
        assertEquals(CLOSE1, Cell(screen, 2, 73, 8));
        // Position 3 is past the group's two nodes.
        assertEquals(GREY, Cell(screen, 3, 30, 5));

        // x 126 lies in column 1 (96 to 191), so the tap hits position 2, the node added second:
        // bus 1, key 4.
        Intent intent = Tap(126, 10);
        assertEquals(1, intent.getIntExtra("busno", 0));
        assertEquals(4, intent.getIntExtra("address", 0));
        // Waits out the 500 ms during which a second tap is ignored.
        Thread.sleep(600);
        assertNull(Tap(95, 10)); // the gap between the group's two nodes
    }

    @Test
    public void tapOpensTheNodesDetailsOnce() throws Exception {
        Start();
        Poll();
        // (30, 10) lies inside position 1.
        Intent intent = Tap(30, 10);
        assertEquals(DeviceInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("address", 0));
        assertNull(Tap(126, 10)); // within 500 ms
        Thread.sleep(600);
        // y 700 falls in row 700 / 53 = 13, past every drawn node.
        assertNull(Tap(30, 700)); // empty cell
        Thread.sleep(600);
        assertNull(Tap(95, 60)); // the gap between nodes 11 and 12

        // Starts DeviceInfoActivity with the intent from the first tap and reads the text of its
        // single content child.
        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
        String text = ((TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(text, text.contains("地址: 1") && text.contains("一楼东") && text.contains("MAC: 10010001")
                && text.contains("NORMAL"));
    }

    @Test
    public void nodeStillOpen10sAfterClosingTwinklesFireLed() throws Exception {
        Start("1 0000 0004");
        Poll();
        // After ten more seconds the node has still not closed, so the controller has register 3
        // set to 1.
        Thread.sleep(10000);
        Poll();
        // Await blocks until that controller write appears on the bus.
        bus.Await("0 0003 0001");
        Poll();
        // Status 7 ends the closing state, and register 3 goes back to 0.
        bus.Set("1 0000 0007");
        Poll();
        bus.Await("0 0003 0000");
        // Register 3 was set to 1 only once, despite the repeated polls while it was on.
        assertEquals(1, bus.Lines("0 0003 0001").size());
    }

    @Test
    public void scrollShiftsDrawingAndTapsAndClearingRepaints() throws Exception {
        Start("1 0001 0010");
        Poll();
        // The offset of 53 is one row height, so each drawn position shows the next row's node;
        // the tap on position 1 returns address 11.
        view.SetBitmap(1, 53);
        assertEquals(GREY, Cell(Screen(), 3, 30, 5)); // row 2 shows node 13's empty cell
        assertEquals(11, Tap(30, 10).getIntExtra("address", 0));
        // Back to no offset for the repaint checks.
        view.SetBitmap(0, 0);

        Panel.Setting("demo"); // a setting change alone repaints nothing
        Poll();
        // Position 2 still shows the door fault's yellow.
        assertEquals(Color.YELLOW, Cell(Screen(), 2, 30, 5));
        // ClearLastStatue(1) repaints under the demo setting, so position 2 turns green.
        view.ClearLastStatue(1);
        Poll();
        assertEquals(Color.GREEN, Cell(Screen(), 2, 30, 5));
        Panel.Setting(null);
        // With the setting cleared, ClearLastStatue(2) still leaves position 2 green; only
        // ClearStatue brings the yellow back.
        view.ClearLastStatue(2);
        Poll();
        assertEquals(Color.GREEN, Cell(Screen(), 2, 30, 5));
        view.ClearStatue();
        Poll();
        assertEquals(Color.YELLOW, Cell(Screen(), 2, 30, 5));
    }

    @Test
    public void demoModeShowsEveryNodeGreen() throws Exception {
        // The setting is in place before Start, so MainActivity runs in demo mode from its first
        // poll.
        Panel.Setting("demo");
        Start("1 0001 0010", "1 000B 0001");
        Poll();
        Bitmap screen = Screen();
        // All twelve of loop 1's positions are green, the door-fault and linkage nodes among them.
        for (int uiPosition = 1; uiPosition <= 12; uiPosition++) {
            assertEquals(Color.GREEN, Cell(screen, uiPosition, 30, 5));
        }
    }
}
