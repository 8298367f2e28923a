/*
 * Paints a 10-by-20 grid of door-controller cards into two off-screen bitmaps, shows one of them,
 * and turns a tap on a card into a request to open DeviceInfoActivity for that node. Refresh walks
 * every cell through Draw. Draw looks up a loop card from MCFacade: the base bus for every cell,
 * or in group mode the bus of each group member. It paints colour, door icon, three lights and
 * labels into the state bitmap, and colour with position text into the position bitmap. Arrays
 * indexed by bus and UI position keep the last drawn status, the closing start time and a blink
 * counter, so a cell is repainted only when something relevant changed. onTouch stores the touched
 * cell number before onClick reads it, and SetBitmap sets the offsets that onDraw and onTouch
 * apply.
 */
package com.talderia.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.LEDStat;
import com.talderia.fdm.LoopCard;
import com.talderia.fdm.entities.Group;
import com.talderia.fdmsys.ActivityJumpResult;
import com.talderia.fdmsys.DeviceInfoActivity;
import com.talderia.fdmsys.MainActivity;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.mcframe.support.Algorithm;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MainView extends View implements View.OnTouchListener, View.OnClickListener {

    /**
     * Cell number of the last touch, 1-based, or 0 when the touch missed every card; onTouch
     * writes it and onClick reads it.
     */
    private int address = 0;


    /**
     * Column (0 to 9) and row (0 to 19) of the last touch, or -1 when that axis fell on a gap or
     * outside the grid.
     */
    private int CoordinateX = 0;
    private int CoordinateY = 0;

    /**
     * Loop card for the cell being drawn; Draw overwrites it per cell, so after a Refresh it holds
     * what the last cell (column 9, row 19) looked up, which onClick uses outside group mode.
     */
    private Device device = null;
    /**
     * Node for the current cell, looked up only when device is non-null.
     */
    private DeviceNode deviceNode;
    /**
     * One Paint shared by Refresh, Draw and onDraw; Draw changes its colour for each element, so
     * its state carries over from one drawing call to the next.
     */
    private Paint paint = new Paint();

    /**
     * Reused rectangle for the current card: 94 by 51 pixels starting at x = i*96, y = j*53, which
     * leaves a 2-pixel gap between neighbouring cards.
     */
    private RectF cardRect = new RectF(0, 0, 0, 0);
    @SuppressWarnings("unused")
    private RectF spareRect = new RectF(0, 0, 0, 0);

    /**
     * Fixed size of both cache bitmaps; the grid uses 10*96 = 960 by 20*53 = 1060 pixels of it.
     */
    private final int VIEW_WIDTH = 1089;
    private final int VIEW_HEIGHT = 1200;

    /**
     * State view: card colours, door icons, lights and number labels.
     */
    private Bitmap cacheBitmap = null;
    private Bitmap newBitmap = null;
    /**
     * Position view: the same card colours with the position text instead of the lights.
     */
    private Bitmap cachePositionMap = null;
    /**
     * A single canvas is switched between the two bitmaps with setBitmap, so each drawing step
     * must first point it at the right one.
     */
    private Canvas cacheCanvas = null;
    /**
     * While true, the next Refresh paints only empty gray cards; it is cleared after the first
     * complete pass.
     */
    private boolean firstLoad = true;

    /**
     * Flat index of the node being drawn, shared by the status, timer and blink arrays.
     */
    private int nodeIndex = 0;

    /**
     * Millisecond time at which a node was first seen closing, or 0 while it is not closing.
     */
    private long[] starttime;
    /**
     * Status last drawn for each node; -1 means not drawn yet, which makes the next Draw of that
     * node repaint it.
     */
    private int[] lastStatuses;
    /**
     * Repaints counted since a node passed the 10-second closing limit; its parity picks red or
     * gray for the blinking light.
     */
    private int[] blinkCount;

    /**
     * Door and light images decoded from assets in the constructor; any image not reached before
     * an exception stays null.
     */
    private Bitmap close1;
    private Bitmap close2;
    private Bitmap open1;
    private Bitmap open2;
    private Bitmap redlight;
    private Bitmap yellowlight;
    private Bitmap graylight;
    private Bitmap linkage;


    /**
     * True shows cacheBitmap, false shows cachePositionMap.
     */
    public boolean useState = true;
    /**
     * Groups keyed by the number that baseGroup is compared against; in group mode the selected
     * group's node list fills the cells in order.
     */
    public Map<Integer, Group> groups = new HashMap<Integer, Group>();
    /**
     * Rows of 10 that onTouch adds to the touched cell number.
     */
    private int rowOffset = 0;
    /**
     * Pixels by which onDraw shifts the cached bitmap upward.
     */
    private int scrollOffset = 0;
    private Map<Integer, DeviceNode> nodes = new HashMap<Integer, DeviceNode>();
    /**
     * When false, each cell shows the base bus's loop card node whose key equals the cell number;
     * when true, cell n shows the n-th member of the selected group.
     */
    public boolean showGroup = false;
    /**
     * Group shown in group mode; 0 leaves every cell empty.
     */
    public int baseGroup = 0;

    private Context context;

    /**
     * Sets only the parent view; context, listeners, caches, arrays and images are created by the
     * two-argument constructor, the one used when the view is inflated from layout XML.
     */
    public MainView(Context context) {
        super(context);


    }

    /**
     * Registers the view as its own touch and click listener, creates both caches and the per-node
     * arrays, and decodes the images from assets.
     */
    @SuppressLint("DrawAllocation")
    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        setOnTouchListener(this);
        setOnClickListener(this);

        // Both caches have the fixed size above, whatever size the view is measured at.
        cacheBitmap = Bitmap.createBitmap(VIEW_WIDTH, VIEW_HEIGHT, Bitmap.Config.ARGB_8888);
        cachePositionMap = Bitmap.createBitmap(VIEW_WIDTH, VIEW_HEIGHT, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas();
        cacheCanvas.setBitmap(cacheBitmap);

        // Per-node state is kept in flat arrays of 50 buses by 256 positions, indexed by nodeIndex
        // in Draw.
        starttime = new long[256 * 50];
        // Every status starts at -1, so the first Refresh after the gray pass repaints every node.
        lastStatuses = new int[256 * 50];
        for (int i = 0; i < lastStatuses.length; i++) {
            lastStatuses[i] = -1;
        }
        blinkCount = new int[256 * 50];
        // Each asset stream is closed right after decoding; an exception ends loading at that
        // point.
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open("close1.png");
            close1 = BitmapFactory.decodeStream(is);
            is.close();

            is = am.open("close2.png");
            close2 = BitmapFactory.decodeStream(is);
            is.close();

            is = am.open("open1.png");
            open1 = BitmapFactory.decodeStream(is);
            is.close();

            is = am.open("open2.png");
            open2 = BitmapFactory.decodeStream(is);
            is.close();

            is = am.open("red.png");
            redlight = BitmapFactory.decodeStream(is);
            is.close();

            is = am.open("yellowon.png");
            yellowlight = BitmapFactory.decodeStream(is);
            is.close();

            is = am.open("gray.png");
            graylight = BitmapFactory.decodeStream(is);
            is.close();

            is = am.open("graydoor.png");
            linkage = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {

        }

    }

    /**
     * Stores the map reference as given; getDevices returns that same reference.
     */
    public void setDevices(Map<Integer, DeviceNode> nodes) {
        this.nodes = nodes;
    }

    public Map<Integer, DeviceNode> getDevices() {
        return nodes;
    }

    /**
     * Resets the 256 status slots of one bus so each of its nodes repaints on the next Refresh;
     * bus 3 covers indices 512 to 767, and busNo must be 1 to 50 to stay in range.
     */
    public void ClearLastStatue(int busNo) {
        for (int i = 0; i < 256; i++) {
            lastStatuses[(busNo - 1) * 256 + i] = -1;
        }
    }

    /**
     * Resets every slot; Draw calls this while the loop card is offline or has a connection fault.
     */
    public void ClearStatue() {
        for (int i = 0; i < lastStatuses.length; i++) {
            lastStatuses[i] = -1;
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Two prebuilt bitmaps exist, one for state and one for position text. useState picks
        // which one to show, shifted up by the scroll offset set in SetBitmap.
        if (useState) {
            canvas.drawBitmap(cacheBitmap, 0, -scrollOffset, paint);
        } else {
            canvas.drawBitmap(cachePositionMap, 0, -scrollOffset, paint);
        }
    }

    /**
     * Rebuilds the cached bitmaps but does not invalidate the view, so the new content appears
     * only at the next onDraw. An exception stops the pass, is logged, and leaves firstLoad
     * unchanged.
     */
    public void Refresh() {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(12f);
        paint.setColor(Color.LTGRAY);
        paint.setAntiAlias(true);// 锯齿不显示

        try {
            // Rows outer, columns inner: cell (i, j) is number j*10 + i + 1, from 1 at the top
            // left to 200 at the bottom right.
            for (int j = 0; j < 20; j++) {
                for (int i = 0; i < 10; i++) {
                    Draw(i, j);
                }
            }
            // Reached only when all 200 cells drew without an exception.
            firstLoad = false;
        } catch (Exception e) {
            Log.i("mainview", "Refresh", e);
        }


    }

    /**
     * Paints the cell at column i, row j. A node's card is repainted only when its status differs
     * from lastStatuses or a closing, disconnect, connection-fault or offline condition holds;
     * otherwise both bitmaps keep their earlier pixels.
     */
    private void Draw(int i, int j) {
        // First pass: a plain gray card on the state bitmap only; the position bitmap gets its
        // cards on later passes.
        if (firstLoad) {
            paint.setColor(Color.argb(255, 235, 235, 235));
            cardRect.left = i * 96 + 0;
            cardRect.top = j * 53 + 0;
            cardRect.right = i * 96 + 94;
            cardRect.bottom = j * 53 + 51;
            cacheCanvas.drawRoundRect(cardRect, 7, 7, paint);
        } else {
            // Both arguments are the base bus number, so every cell uses the same loop card in
            // this mode.
            if (!showGroup) {
                device = MCFacade.Instance().GetDevice(MainActivity.basebusNo, MainActivity.basebusNo);

            } else {

                if (baseGroup != 0) {
                    int busno;
                    // The group list index is j*10 + i, and a cell past the list's end stays
                    // empty; with 25 members, cell (4, 2) at index 24 is the last filled one.
                    if (groups.get(baseGroup).getDeviceNodes().size() >= j * 10 + i + 1) {
                        busno = groups.get(baseGroup).getDeviceNodes().get(j * 10 + i).getBusNo();
                        device = MCFacade.Instance().GetDevice(busno, busno);
                    } else {
                        device = null;
                    }

                } else {
                    device = null;
                }
            }
            if (device != null) {
                // Points the canvas back at the state bitmap, since the previous cell may have
                // left it on the position bitmap.
                cacheCanvas.setBitmap(cacheBitmap);
                if (!showGroup) {
                    // The node map key is the cell number, so cell (3, 2) shows node 24.
                    deviceNode = ((LoopCard) device).getDeviceNodes().get(j * 10 + i + 1);
                } else {
                    // The member's UI position, not its list index, is the key into its loop
                    // card's node map.
                    if (groups.get(baseGroup).getDeviceNodes().size() >= j * 10 + i + 1) {
                        deviceNode = ((LoopCard) device).getDeviceNodes().get(
                                groups.get(baseGroup).getDeviceNodes().get(j * 10 + i).getUiPosition());
                    } else {
                        deviceNode = null;
                    }

                }
                cardRect.left = i * 96 + 0;
                cardRect.top = j * 53 + 0;
                cardRect.right = i * 96 + 94;
                cardRect.bottom = j * 53 + 51;
                if (deviceNode != null) {
                    // per-node state index: 256 slots per bus
                    nodeIndex = (deviceNode.getBusNo() - 1) * 256 + deviceNode.getUiPosition() - 1;
                    // Closing, connection fault and offline repaint on every pass, which keeps the
                    // timer and blink logic running. A disconnected node repaints once, and
                    // disconnectDraw then holds it back until a healthy repaint clears the flag.
                    if (lastStatuses[nodeIndex] != deviceNode.getLastStatus() || deviceNode.isClosing()
                            || (deviceNode.isDisconnect() && !deviceNode.disconnectDraw)
                            || ((LoopCard) device).getConnectFault() || (device.getDevStat() == DeviceStat.Offline)) {
                        // Stored before painting so the next pass compares against this status.
                        lastStatuses[nodeIndex] = deviceNode.getLastStatus();

                        // Demo mode, a system config value of "Y", paints every card green and
                        // skips the fault colouring.
                        if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")) {
                            paint.setColor(Color.GREEN);
                        } else {
                            // Any fault flag, an offline loop card or a connection fault makes the
                            // card yellow.
                            if (deviceNode.isCloseFailed() || deviceNode.isDoorfault() || deviceNode.isFireOnDoorOpen()
                                    || deviceNode.isDisconnect() || deviceNode.isMagnetometerbreak()
                                    || deviceNode.isMagnetometershort() || deviceNode.isDoorcloserbreak()
                                    || deviceNode.isDoorclosershort() || (device.getDevStat() == DeviceStat.Offline)
                                    || ((LoopCard) device).getConnectFault()) {
                                // Resetting every slot to -1 makes later cells compare against -1,
                                // so the grid keeps repainting while the loop card is offline or
                                // faulted.
                                if ((device.getDevStat() == DeviceStat.Offline)
                                        || ((LoopCard) device).getConnectFault()) {
                                    this.ClearStatue();
                                }
                                // Marks this disconnect as drawn so the repaint condition stops
                                // firing for it.
                                if (deviceNode.isDisconnect()) {
                                    deviceNode.disconnectDraw = true;
                                }
                                paint.setColor(Color.YELLOW);
                            } else {
                                // A healthy repaint clears the flag, so a later disconnect is
                                // drawn again.
                                deviceNode.disconnectDraw = false;
                                paint.setColor(Color.GREEN);
                            }

                            // Bits 8 to 15 equal to 5 mark a linkage-type node, e.g. type 0x0503;
                            // its card shows only the left-door state, blue when closed and green
                            // when open, overriding the fault colour.
                            if ((deviceNode.getTypeID() >> 8 & 0xff) == 0x5) {
                                if (deviceNode.isLeftDoorClose()) {
                                    paint.setColor(Color.BLUE);
                                } else {
                                    paint.setColor(Color.GREEN);
                                }
                            }
                        }
                        cacheCanvas.drawRoundRect(cardRect, 7, 7, paint);

                        // Non-linkage nodes get a door icon and three lights; linkage nodes get
                        // only the linkage icon.
                        if ((deviceNode.getTypeID() >> 8 & 0xff) != 0x5) {
                            // Only the two low bits matter, and the pattern repeats every four
                            // values: 0 gives open2, 1 open1, 2 close2, 3 close1. Type 0x0106 has
                            // low nibble 6, and 6 & 3 = 2, so it shows close2.
                            switch (deviceNode.getTypeID() & 0xf) {
                                case 0:
                                    cacheCanvas.drawBitmap(open2, i * 96 + 57, j * 53 + 3, null);
                                    break;
                                case 1:
                                    cacheCanvas.drawBitmap(open1, i * 96 + 57, j * 53 + 3, null);
                                    break;
                                case 2:
                                    cacheCanvas.drawBitmap(close2, i * 96 + 57, j * 53 + 3, null);
                                    break;
                                case 3:
                                    cacheCanvas.drawBitmap(close1, i * 96 + 57, j * 53 + 3, null);
                                    break;
                                case 4:
                                    cacheCanvas.drawBitmap(open2, i * 96 + 57, j * 53 + 3, null);
                                    break;
                                case 5:
                                    cacheCanvas.drawBitmap(open1, i * 96 + 57, j * 53 + 3, null);
                                    break;
                                case 6:
                                    cacheCanvas.drawBitmap(close2, i * 96 + 57, j * 53 + 3, null);
                                    break;
                                case 7:
                                    cacheCanvas.drawBitmap(close1, i * 96 + 57, j * 53 + 3, null);
                                    break;
                                case 8:
                                    cacheCanvas.drawBitmap(open2, i * 96 + 57, j * 53 + 3, null);
                                    break;
                                case 9:
                                    cacheCanvas.drawBitmap(open1, i * 96 + 57, j * 53 + 3, null);
                                    break;
                                case 10:
                                    cacheCanvas.drawBitmap(close2, i * 96 + 57, j * 53 + 3, null);
                                    break;
                                case 11:
                                    cacheCanvas.drawBitmap(close1, i * 96 + 57, j * 53 + 3, null);
                                    break;
                                case 12:
                                    cacheCanvas.drawBitmap(open2, i * 96 + 57, j * 53 + 3, null);
                                    break;
                                case 13:
                                    cacheCanvas.drawBitmap(open1, i * 96 + 57, j * 53 + 3, null);
                                    break;
                                case 14:
                                    cacheCanvas.drawBitmap(close2, i * 96 + 57, j * 53 + 3, null);
                                    break;
                                case 15:
                                    cacheCanvas.drawBitmap(close1, i * 96 + 57, j * 53 + 3, null);
                                    break;
                            }

                            // Right light at x+78: yellow for a disconnect, close failure, door
                            // fault, fire-on-door-open or offline loop card, gray otherwise, and
                            // always gray in demo mode.
                            if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")) {
                                cacheCanvas.drawBitmap(graylight, i * 96 + 78, j * 53 + 23, null);
                            } else {
                                if (deviceNode.isDisconnect() || deviceNode.isCloseFailed() || deviceNode.isDoorfault()
                                        || deviceNode.isFireOnDoorOpen() || (device.getDevStat() == DeviceStat.Offline)) {
                                    cacheCanvas.drawBitmap(yellowlight, i * 96 + 78, j * 53 + 23, null);
                                } else {
                                    cacheCanvas.drawBitmap(graylight, i * 96 + 78, j * 53 + 23, null);
                                }
                            }


                            // The left light at x+5 is red while closing. The start time is
                            // recorded once, on the first closing frame, and must be set here
                            // before the blink checks below read it.
                            if (deviceNode.isClosing()) {
                                cacheCanvas.drawBitmap(redlight, i * 96 + 5, j * 53 + 23, null);
                                if (starttime[nodeIndex] == 0) {
                                    starttime[nodeIndex] = System.currentTimeMillis();
                                }
                            } else {
                                cacheCanvas.drawBitmap(graylight, i * 96 + 5, j * 53 + 23, null);
                                // Not closing clears the timer and blink count, so the next
                                // closing starts a fresh 10-second wait.
                                starttime[nodeIndex] = 0;
                                blinkCount[nodeIndex] = 0;
                            }

                            // Middle light at x+43. With bit 1 set, a clear bit 0 checks both
                            // doors and a set bit 0 checks only the left door.
                            if ((deviceNode.getTypeID() & 0x02) == 0x02) {
                                // Two doors: gray when both are closed or the node is
                                // disconnected, red when either is open.
                                if ((deviceNode.getTypeID() & 0x01) != 0x01) {
                                    if ((deviceNode.isLeftDoorClose() && deviceNode.isRightDoorClose()) || (deviceNode.isDisconnect())) {
                                        cacheCanvas.drawBitmap(graylight, i * 96 + 43, j * 53 + 23, null);
                                    } else {
                                        cacheCanvas.drawBitmap(redlight, i * 96 + 43, j * 53 + 23, null);
                                    }
                                } else {
                                    // Single door: red only when the left door is open and the
                                    // node is connected.
                                    if (!(deviceNode.isLeftDoorClose()) && !deviceNode.isDisconnect()) {
                                        cacheCanvas.drawBitmap(redlight, i * 96 + 43, j * 53 + 23, null);
                                    } else {
                                        cacheCanvas.drawBitmap(graylight, i * 96 + 43, j * 53 + 23, null);
                                    }
                                }

                            } else {
                                // Bit 1 is already clear in this branch, so the test reduces to
                                // bit 0: clear checks both doors, set checks only the left.
                                if (((deviceNode.getTypeID() & 0x02) == 0x00) && ((deviceNode.getTypeID() & 0x01) == 0x00)) {
                                    // While a door is still open the middle light is gray, and the
                                    // blink below runs only once the closing timer has started.
                                    if ((!(deviceNode.isLeftDoorClose()) || !(deviceNode.isRightDoorClose()))) {
                                        cacheCanvas.drawBitmap(graylight, i * 96 + 43, j * 53 + 23, null);
                                        // If closing began more than 10 seconds ago and this door
                                        // is still not closed, the first such frame switches the
                                        // controller LEDs to TWINKLE. Each later repaint flips the
                                        // left light between red and gray through the parity of
                                        // blinkCount.
                                        if (starttime[nodeIndex] != 0
                                                && ((System.currentTimeMillis() - starttime[nodeIndex]) > 10 * 1000)) {
                                            if (blinkCount[nodeIndex] == 0) {
                                                ((FDMCTL) MCFacade.Instance().GetCTL()).FireLedCtl(LEDStat.TWINKLE,
                                                        true, true);
                                            }

                                            blinkCount[nodeIndex] = blinkCount[nodeIndex] + 1;
                                            if (blinkCount[nodeIndex] % 2 == 0) {
                                                cacheCanvas.drawBitmap(redlight, i * 96 + 5, j * 53 + 23, null);
                                            } else {
                                                cacheCanvas.drawBitmap(graylight, i * 96 + 5, j * 53 + 23, null);
                                            }
                                        }
                                    } else {
                                        // Both doors closed: red middle light, and the timer and
                                        // blink count reset. If the node is closing and the
                                        // controller reports that twinkling started, the
                                        // controller LEDs return to steady LIGHT.
                                        cacheCanvas.drawBitmap(redlight, i * 96 + 43, j * 53 + 23, null);
                                        starttime[nodeIndex] = 0;
                                        blinkCount[nodeIndex] = 0;

                                        if (deviceNode.isClosing()
                                                && ((FDMCTL) MCFacade.Instance().GetCTL()).GetStartTwinkle()) {
                                            ((FDMCTL) MCFacade.Instance().GetCTL()).FireLedCtl(LEDStat.LIGHT, true,
                                                    false);
                                        }
                                    }

                                } else {
                                    // Single-door form of the branch above, using only the left
                                    // door.
                                    if ((deviceNode.isLeftDoorClose())) {
                                        cacheCanvas.drawBitmap(redlight, i * 96 + 43, j * 53 + 23, null);
                                        starttime[nodeIndex] = 0;
                                        blinkCount[nodeIndex] = 0;

                                        if (deviceNode.isClosing()
                                                && ((FDMCTL) MCFacade.Instance().GetCTL()).GetStartTwinkle()) {
                                            ((FDMCTL) MCFacade.Instance().GetCTL()).FireLedCtl(LEDStat.LIGHT, true,
                                                    false);
                                        }
                                    } else {
                                        cacheCanvas.drawBitmap(graylight, i * 96 + 43, j * 53 + 23, null);
                                        // Same 10-second rule as the two-door case: the first late
                                        // frame fires TWINKLE, then the left light alternates gray
                                        // and red on each repaint.
                                        if (starttime[nodeIndex] != 0
                                                && ((System.currentTimeMillis() - starttime[nodeIndex]) > 10 * 1000)) {
                                            if (blinkCount[nodeIndex] == 0) {
                                                ((FDMCTL) MCFacade.Instance().GetCTL()).FireLedCtl(LEDStat.TWINKLE,
                                                        true, true);
                                            }

                                            blinkCount[nodeIndex] = blinkCount[nodeIndex] + 1;
                                            if (blinkCount[nodeIndex] % 2 == 0) {
                                                cacheCanvas.drawBitmap(redlight, i * 96 + 5, j * 53 + 23, null);
                                            } else {
                                                cacheCanvas.drawBitmap(graylight, i * 96 + 5, j * 53 + 23, null);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Linkage nodes show only this icon, in the door-icon spot.
                            cacheCanvas.drawBitmap(linkage, i * 96 + 57, j * 53 + 3, null);
                        }
                        paint.setColor(Color.BLUE);
                        // The top-left label is group and device number, e.g. group 3, device 12
                        // gives "3-12".
                        if (deviceNode.getGroupNo() == 0) {
                            cacheCanvas.drawText("0-" + deviceNode.getDeviceNo(), i * 96 + 3, j * 53 + 20, paint);
                        } else {
                            cacheCanvas.drawText(deviceNode.getGroupNo() + "-" + deviceNode.getDeviceNo(), i * 96 + 3,
                                    j * 53 + 20, paint);
                        }

                        // MAC address zero-padded to eight digits, so 1234 becomes "00001234".
                        cacheCanvas.drawText(String.format("%08d", deviceNode.getMacAddr()), i * 96 + 9, j * 53 + 49,
                                paint);

                        // The same card is drawn again on the position bitmap, using the same
                        // colour rules but without the ClearStatue and disconnectDraw side
                        // effects.
                        cacheCanvas.setBitmap(cachePositionMap);
                        cardRect.left = i * 96 + 0;
                        cardRect.top = j * 53 + 0;
                        cardRect.right = i * 96 + 94;
                        cardRect.bottom = j * 53 + 51;
                        if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")) {
                            paint.setColor(Color.GREEN);
                        } else {
                            if (deviceNode.isCloseFailed() || deviceNode.isDoorfault() || deviceNode.isFireOnDoorOpen()
                                    || deviceNode.isDisconnect() || deviceNode.isMagnetometerbreak()
                                    || deviceNode.isMagnetometershort() || deviceNode.isDoorcloserbreak()
                                    || deviceNode.isDoorclosershort() || (device.getDevStat() == DeviceStat.Offline)
                                    || ((LoopCard) device).getConnectFault()) {
                                paint.setColor(Color.YELLOW);
                            } else {
                                paint.setColor(Color.GREEN);
                            }

                            if ((deviceNode.getTypeID() >> 8 & 0xff) == 0x5) {
                                if (deviceNode.isLeftDoorClose()) {
                                    paint.setColor(Color.BLUE);
                                } else {
                                    paint.setColor(Color.GREEN);
                                }
                            }
                        }
                        cacheCanvas.drawRoundRect(cardRect, 7, 7, paint);
                        paint.setColor(Color.BLUE);

                        // Position text wraps at seven characters per line, up to three lines, so
                        // a 17-character position prints as 7, 7 and 3 characters. A position of
                        // "-" after trimming prints a fixed placeholder text instead.
                        if (!deviceNode.getPosition().trim().equals("-")) {
                            if (deviceNode.getPosition().length() > 14) {
                                cacheCanvas.drawText(deviceNode.getPosition().substring(0, 7), i * 96 + 3, j * 53 + 12,
                                        paint);
                                cacheCanvas.drawText(deviceNode.getPosition().substring(7, 14), i * 96 + 3, j * 53 + 24,
                                        paint);
                                cacheCanvas.drawText(deviceNode.getPosition().substring(14,
                                        deviceNode.getPosition().length()), i * 96 + 3, j * 53 + 36, paint);
                            } else if (deviceNode.getPosition().length() > 7) {
                                cacheCanvas.drawText(deviceNode.getPosition().substring(0, 7), i * 96 + 3, j * 53 + 12,
                                        paint);
                                cacheCanvas.drawText(
                                        deviceNode.getPosition().substring(7, deviceNode.getPosition().length()),
                                        i * 96 + 3, j * 53 + 24, paint);
                            } else {
                                cacheCanvas.drawText(deviceNode.getPosition(), i * 96 + 3, j * 53 + 24, paint);
                            }
                        } else {
                            cacheCanvas.drawText("暂未编辑", i * 96 + 3, j * 53 + 12, paint);
                        }
                        // The MAC line is drawn here as well, so both views show it.
                        cacheCanvas.drawText(String.format("%08d", deviceNode.getMacAddr()), i * 96 + 9, j * 53 + 49,
                                paint);

                    }
                } else {

                    // The loop card exists but has no node for this cell, so both bitmaps get a
                    // gray card.
                    paint.setColor(Color.argb(255, 235, 235, 235));

                    cacheCanvas.setBitmap(cacheBitmap);
                    cacheCanvas.drawRoundRect(cardRect, 7, 7, paint);

                    cacheCanvas.setBitmap(cachePositionMap);
                    cacheCanvas.drawRoundRect(cardRect, 7, 7, paint);

                }
            } else {
                // No loop card (group mode with no group, a cell past the group's end, or a lookup
                // that returned null), so both bitmaps get a gray card.
                cardRect.left = i * 96 + 0;
                cardRect.top = j * 53 + 0;
                cardRect.right = i * 96 + 94;
                cardRect.bottom = j * 53 + 51;
                paint.setColor(Color.argb(255, 235, 235, 235));
                cacheCanvas.setBitmap(cacheBitmap);
                cacheCanvas.drawRoundRect(cardRect, 7, 7, paint);

                cacheCanvas.setBitmap(cachePositionMap);
                cacheCanvas.drawRoundRect(cardRect, 7, 7, paint);
            }
        }
    }


    /**
     * Column for an x coordinate, or -1 on a gap or beyond the grid; the bounds are strict, so x =
     * 200 lies inside 192 to 286 and gives 2, while x = 95 lies in a gap and gives -1.
     */
    private int getCoordinateX(float x) {
        int rel = -1;
        for (int i = 0; i < 10; i++) {
            if (x > i * 96 + 0 && x < i * 96 + 94) {
                rel = i;
            }
        }

        return rel;
    }

    /**
     * Row for a y coordinate by the same rule; y = 110 lies inside 106 to 157 and gives 2.
     */
    private int getCoordinateY(float y) {
        int rel = -1;
        for (int i = 0; i < 20; i++) {
            if (y > i * 53 + 0 && y < i * 53 + 51) {
                rel = i;
            }
        }
        return rel;
    }

    /**
     * Records the touched cell for onClick, using the coordinates as the event reports them,
     * relative to the view.
     */
    public boolean onTouch(View v, MotionEvent event) {
        float positionX = event.getX();
        float positionY = event.getY();
        CoordinateX = getCoordinateX(positionX);
        CoordinateY = getCoordinateY(positionY);
        // This is a 1-based cell number, shifted by rowOffset rows of 10. For example, column 3,
        // row 2 with rowOffset = 0 gives 3 + 20 + 1 = 24. A touch in a gap yields -1 for that axis,
        // and then address is 0, which no cell has.
        address = CoordinateX < 0 || CoordinateY < 0 ? 0
                : CoordinateX + CoordinateY * 10 + 1 + rowOffset * 10;
        // Returning false lets the view's own touch handling continue, and that handling is what
        // delivers onClick after the touch.
        return false;
    }

    /**
     * Opens DeviceInfoActivity for the last touched cell, with SoundOff's value as the request
     * code; nothing happens when Algorithm.isFastDoubleClick() reports true, and context must be
     * an Activity.
     */
    public void onClick(View v) {
        if (!Algorithm.isFastDoubleClick()) {
            if (showGroup) {
                DeviceNode node;
                if (baseGroup != 0) {
                    // address - 1 is the list index, so cell 1 maps to the first member; address 0
                    // from a missed touch, or a cell past the list's end, opens nothing.
                    if (address > 0 && groups.get(baseGroup).getDeviceNodes().size() >= address) {
                        node = groups.get(baseGroup).getDeviceNodes().get(address - 1);
                        if (node != null) {
                            Intent intent = new Intent();
                            intent.setClass(context, DeviceInfoActivity.class);
                            // In group mode both the member's bus number and its UI position are
                            // passed as extras.
                            intent.putExtra("busno",
                                    groups.get(baseGroup).getDeviceNodes().get(address - 1).getBusNo());
                            intent.putExtra("address",
                                    groups.get(baseGroup).getDeviceNodes().get(address - 1).getUiPosition());
                            ((Activity) context).startActivityForResult(intent,
                                    ActivityJumpResult.SoundOff.getValue());
                        }
                    }
                }
            } else {
                DeviceNode node;
                // Outside group mode, address is used directly as the key into the current loop
                // card's node map, and only address is passed on. Until a refresh draws the loop
                // card, or when the loop has none, device is null and nothing opens.
                node = device == null ? null : ((LoopCard) device).getDeviceNodes().get(address);
                if (node != null) {
                    Intent intent = new Intent();
                    intent.setClass(context, DeviceInfoActivity.class);
                    intent.putExtra("address", address);
                    ((Activity) context).startActivityForResult(intent, ActivityJumpResult.SoundOff.getValue());
                }
            }
        }
    }

    /**
     * newX becomes rowOffset, rows added to touched cell numbers, and newY becomes the pixel shift
     * used by onDraw; nothing is redrawn here.
     */
    public void SetBitmap(int newX, int newY) {
        scrollOffset = newY;
        rowOffset = newX;
    }

}
