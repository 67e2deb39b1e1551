import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** SmsSender through MicroEmulator's sms:// connection, which stands in for billing. */
public class SmsSenderTest {

    @Test
    public void sendingIsRefusedUnlessTheTestAllowsItThenEveryCopyIsSent() throws Exception {
        Emulator.start();
        SmsSender sender = new SmsSender();
        // Return codes: 1 for a refusal, 0 when every copy went out; 3 is the number of copies.
        assertEquals("an unpaid send is a security refusal", 1, sender.sendSms("1066", "PAY 5", 3));
        assertEquals(0, org.microemu.cldc.sms.Connection.sent.size());

        // While allowSending is false, MicroEmulator's connection records nothing in sent.
        org.microemu.cldc.sms.Connection.allowSending = true;
        assertEquals(0, sender.sendSms("1066", "PAY 5", 3));
        assertEquals(3, org.microemu.cldc.sms.Connection.sent.size());
        assertEquals("sms://1066 PAY 5", org.microemu.cldc.sms.Connection.sent.elementAt(2));
    }
}
