/*
 * Sets up the panel at start-up. It creates the controller board, hands it and the app context to
 * MContext, and registers it with MCFacade. It then builds one LoopCard per bus listed in
 * nodes.csv, starts the one-second screen refresh, and starts MCFacade's poll thread. The refresh
 * runnable runs on the main looper: it stamps the shared date string, redraws MainView and posts
 * itself again. onDestroy removes the runnable and stops polling.
 */
package com.talderia.fdmsys;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talderia.controls.MainView;
import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.LoopCard;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.lib.MContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 主界面: starts the panel's devices from nodes.csv and refreshes the grid every second.
 */
public class MainActivity extends Activity {

    // the loop shown
    public static int basebusNo = 1;
    // the panel clock that events carry
    public static String date;

    private MainView mainView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            mainView.Refresh();
            mainView.invalidate();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mainView = findViewById(R.id.mainView);

        FDMCTL ctl = new FDMCTL();
        // Init must come before Start, because the first poll's exchange reads SysCfg.xml through
        // MContext's context.
        MContext.Instance().Init(getApplicationContext(), ctl);
        MCFacade.Instance().AddDevice(ctl);
        try {
            // Only IOException is caught here, so a missing nodes.csv leaves just the controller
            // board. A row with too few fields or a non-numeric field throws out of onCreate.
            LoadNodes();
        } catch (IOException e) {
            Log.e("MainActivity", "nodes.csv", e);
        }
        // Called directly, so the first refresh runs before polling starts. After that it reposts
        // itself every 1000 ms.
        refresh.run();
        MCFacade.Instance().Start();
    }

    // nodes.csv: busNo,address,uiPosition,typeID(hex),macAddr,groupNo,deviceNo,position; one loop card per bus
    private void LoadNodes() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("nodes.csv"), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] field = line.split(",");
            int busNo = Integer.parseInt(field[0]);
            // Loop cards are registered with address equal to busNo. That lets this lookup find
            // the card made by an earlier row on the same bus.
            LoopCard loopCard = (LoopCard) MCFacade.Instance().GetDevice(busNo, busNo);
            if (loopCard == null) {
                loopCard = new LoopCard();
                loopCard.setBusNo(busNo);
                loopCard.setAddress(busNo);
                MCFacade.Instance().AddDevice(loopCard);
            }
            // Field 3 is parsed as hex, so "0300" gives 768; the other numbers are decimal.
            loopCard.AddDeviceNode(new DeviceNode(busNo, Integer.parseInt(field[1]), Integer.parseInt(field[2]),
                    Integer.parseInt(field[3], 16), Integer.parseInt(field[4]), Integer.parseInt(field[5]),
                    Integer.parseInt(field[6]), field[7]));
        }
        reader.close();
    }

    @Override
    protected void onDestroy() {
        // The callback is removed first so no refresh touches MainView after destroy. Stop then
        // joins the poll thread and clears the devices and faults.
        handler.removeCallbacks(refresh);
        MCFacade.Instance().Stop();
        super.onDestroy();
    }
}
