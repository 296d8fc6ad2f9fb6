/*
 * MIDlet entry point that shows a game canvas, keeps a one-byte purchase flag in the record store
 * "Hsgx2Msg", and runs purchase dialogs paid for by SMS. The constructor shows the canvas, starts
 * its thread and loads saveData. showForm and showLifeForm replace currentForm and its two
 * commands, and commandAction decides what to do from which form and which command fired. A
 * successful send returns to the canvas and calls back into it; for the 购买生命 form it instead sets
 * Role.stage and saves the flag. A failed send builds failForm, which reuses the okCommand and
 * cancelCommand fields, so those fields hold the commands of whichever form was built last.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class MainMidlet extends MIDlet implements CommandListener {
    public MainMidlet() {
        // gameCanvas is set by its field initializer, which runs before this body, so it is
        // already non-null here.
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.startThread();
        loadSave();
    }
    public void startApp() {
    }
    public void pauseApp() {
        gameCanvas.hideNotify();
    }
    public void destroyApp(boolean b) {
        // The thread is stopped before the reference is dropped; gameCanvas is null from here on,
        // so nothing may call into it after destroy.
        gameCanvas.stopThread();
        gameCanvas = null;
        notifyDestroyed();
    }
    public final void exit() {
        destroyApp(true);
    }
    public GameCanvas gameCanvas = new MainCanvas(this);
    /**
     * Holds 1 after a life purchase and 0 otherwise; loadSave may replace this array with the
     * stored record.
     */
    public static byte[] saveData = new byte[1];
    public static void loadSave() {
        // Any record store error is swallowed, leaving saveData as it was.
        try {
            RecordStore rs = RecordStore.openRecordStore("Hsgx2Msg", true);
            // Record ids start at 1, so the first record added is id 1. An empty store gets a
            // single zero byte so saveFlag can later overwrite record 1.
            if (rs.getNumRecords() > 0) {
                saveData = rs.getRecord(1);
            } else {
                saveData[0] = 0;
                rs.addRecord(saveData, 0, saveData.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static boolean sendSms(String phone, String str, int count) {
             MessageConnection msc = null;
        boolean result = false;
        try {
                String phoneNum ="sms://"+phone;
            msc = (MessageConnection) Connector.open(phoneNum);
            TextMessage msg = (TextMessage) msc.newMessage(MessageConnection.
                TEXT_MESSAGE);
            msg.setAddress(phoneNum);
            msg.setPayloadText(str);
            for (int i = 0; i < count; i++) {
                msc.send(msg);
            }
                        result = true;
                    } catch (Throwable ex) {
            result = false;
        }
        // The close runs after both success and failure; a failed close returns false even when
        // every send went through.
        if (msc != null) {
            try {
                msc.close();
            } catch (Exception ex2) {
                return false;
            }
        }
        return result;
    }

    public void commandAction(Command c, Displayable d) {
        String statMusicPhone ="106000000";
        String statMusicSmsCont ="YOUR_SERVICE_CODE";
        if (d == currentForm) {
            if (c == okCommand) {
                // The life purchase sends two messages; every other purchase sends one.
                int smsCount =1;
                if (currentForm.getTitle().equals("购买生命")) {
                    smsCount =2;
                }
                if (sendSms(statMusicPhone,statMusicSmsCont, smsCount)) {
                    Display.getDisplay(this).setCurrent(gameCanvas);
                    // A bought life moves Role.stage to 2 and persists flag 1. The 购买保险 title
                    // calls onInsuranceBought, and any other title calls onItemBought.
                    if (currentForm.getTitle().equals("购买生命")) {
                         Role.stage=2;
            saveFlag();
                    }else if (currentForm.getTitle().equals("购买保险")) {
                        gameCanvas.onInsuranceBought();
                    }else gameCanvas.onItemBought();
                } else {
                    // A new failForm replaces any earlier one, and okCommand and cancelCommand are
                    // replaced, so only the failForm branch can match them afterwards.
                    failForm = new Form("发送失败！");
                    failForm.append("发送失败，是否重新发送？");
                    okCommand = new Command("确定", Command.OK, 1);
                    cancelCommand = new Command("取消", Command.BACK, 1);
                    failForm.addCommand(okCommand);
                    failForm.addCommand(cancelCommand);
                    failForm.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(failForm);
                }
            } else if (c == cancelCommand) {
                // Cancelling the life form puts the canvas in state 1 before showing it again.
                if (currentForm.getTitle().equals("购买生命")) gameCanvas.setState(1);
                Display.getDisplay(this).setCurrent(gameCanvas);
            }
        } else if (d == failForm) {
            if (c == okCommand) {
                int smsCount=1;
                // A retry sends exactly one message whatever form failed, and on success it only
                // returns to the canvas without calling any purchase callback.
                if (sendSms(statMusicPhone,statMusicSmsCont,smsCount)) {
                    Display.getDisplay(this).setCurrent(gameCanvas);
                } else {
                    Display.getDisplay(this).setCurrent(failForm);
                }
            } else if (c == cancelCommand) {
                //用户可能会选择取消重发这条短信
                Display.getDisplay(this).setCurrent(gameCanvas);
            }
        }
    }

     public Form currentForm;
    public Form failForm;
     public Command cancelCommand;
    public Command okCommand;


    /**
     * The title chosen here decides how commandAction treats a confirm: 购买保险 means insurance, any
     * title other than 购买生命 means an item.
     */
    public final void showForm(String title, String body) {
        currentForm = new Form(title);
        currentForm.append(body);
        okCommand = new Command("确定", Command.OK, 1);
        cancelCommand = new Command("取消", Command.BACK, 1);
        currentForm.addCommand(okCommand);
        currentForm.addCommand(cancelCommand);
        currentForm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(currentForm);
    }

    /**
     * Builds the form that commandAction recognises by its 购买生命 title; always returns true.
     */
    public final boolean showLifeForm() {
        currentForm = new Form("购买生命");
        currentForm.append(
            "很遗憾，您没能通过本关，按确定再次挑战，收费3元且以后本游戏永久免费。按取消退出游戏，不会产生其他费用。");
        okCommand = new Command("确定", Command.OK, 1);
        cancelCommand = new Command("取消", Command.BACK, 1);
        currentForm.addCommand(okCommand);
        currentForm.addCommand(cancelCommand);
        currentForm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(currentForm);
        return true;
    }

    public static void saveFlag() {
        // The flag is set in memory first, so it stays 1 for this session even if the store write
        // below fails.
        saveData[0] = 1;
        try {
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bais);
            dos.write(saveData);
            RecordStore rs = RecordStore.openRecordStore("Hsgx2Msg", true);
            if (rs.getNumRecords() > 0) {
                // Overwrites record 1 if one exists, otherwise adds it, so the store keeps a
                // single flag record.
                rs.setRecord(1, bais.toByteArray(), 0, bais.toByteArray().length);
            } else {
                rs.addRecord(bais.toByteArray(), 0, bais.toByteArray().length);
            }
            dos.close();
                        rs.closeRecordStore();
        } catch (final Exception e) {
        }
    }
}
