/*
 * Queues one card on IDCardDevice with putCard, then opens IDCardManager on the device's path at
 * 115200 baud and asks it to read. Results arrive only through the IDCardCallback given to the
 * constructor. Each of its three methods sets the shared flag that Idle.until is handed, and the
 * manager is then closed before the device.
 */
package cn.com.garrovel;

import cn.com.garrovel.baselib.serialport.Config;
import cn.com.garrovel.devices.IDCardDevice;
import cn.com.garrovel.idcardlib.IDCard;
import cn.com.garrovel.idcardlib.IDCardCallback;
import cn.com.garrovel.idcardlib.IDCardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reads one card from the ID card module stand-in and prints its fields.
 * Run: mvn -q test -Dtest=IDCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class IDCardExample {

    @Test
    public void run() throws Exception {
        try (IDCardDevice device = new IDCardDevice()) {
            byte[] photo = new byte[1024];
            // Fills the 1024-byte photo with i*7 cut to its low 8 bits, so i = 37 gives 259,
            // stored as 3.
            for (int i = 0; i < photo.length; i++) {
                photo[i] = (byte) (i * 7);
            }
            device.putCard(photo, "李四", "2", "03", "19851230", "上海市黄浦区人民大道200号", "310101198512301234",
                    "上海市公安局黄浦分局", "20150601", "20350601");
            boolean[] done = {false};
            IDCardManager manager = new IDCardManager(new Config(device.path(), 115200), new IDCardCallback() {
                public void onSuccess(IDCard card) {
                    // trim strips leading and trailing whitespace from name, address and authority
                    // only; the other fields print as returned.
                    System.out.println("name: " + card.getName().trim() + ", sex: " + card.getSex()
                            + ", nation: " + card.getNationality() + ", birthday: " + card.getBirthday());
                    System.out.println("address: " + card.getAddress().trim());
                    System.out.println("number: " + card.getIdNumber() + ", authority: " + card.getAuthority().trim()
                            + ", valid: " + card.getValidFrom() + "-" + card.getValidTo());
                    System.out.println("photo: " + card.getPhoto().getWidth() + "x" + card.getPhoto().getHeight());
                    done[0] = true;
                }

                public void onFailure(String msg) {
                    System.out.println("failed: " + msg);
                    done[0] = true;
                }

                public void onTimeout() {
                    System.out.println("timeout");
                    done[0] = true;
                }
            });
            // The port is opened before readIDCard sends its request.
            manager.initStart();
            manager.readIDCard();
            Idle.until(() -> done[0]);
            manager.close();
        }
    }
}
