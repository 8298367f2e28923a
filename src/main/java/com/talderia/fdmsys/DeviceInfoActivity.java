/*
 * Shows one door node's details in a single text view, built once in onCreate. The loop card is
 * found with the bus number as both bus and address. The "address" extra is used as an index into
 * that card's node list, so it must be a valid list position.
 */
package com.talderia.fdmsys;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.LoopCard;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.support.Algorithm;

/**
 * 设备信息: the details of the node at extra "address" (its uiPosition) on loop "busno".
 */
public class DeviceInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "busno" extra, the loop currently shown on the main screen is used.
        int busNo = getIntent().getIntExtra("busno", MainActivity.basebusNo);
        DeviceNode node = ((LoopCard) MCFacade.Instance().GetDevice(busNo, busNo)).getDeviceNodes()
                .get(getIntent().getIntExtra("address", 0));

        TextView text = new TextView(this);
        text.setTextSize(20);
        text.setText("回路: " + node.getBusNo() + "\n地址: " + node.getAddress()
                + "\n编号: " + node.getGroupNo() + "-" + node.getDeviceNo()
                + "\n位置: " + node.getPosition()
                + "\nMAC: " + String.format("%08d", node.getMacAddr())
                + "\n类型: " + Algorithm.WordToHexString(node.getTypeID())
                + "\n状态: " + node.getFdmStat());
        setContentView(text);
    }
}
