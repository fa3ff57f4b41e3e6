/*
 * Callback for the dialog's read request. It reposts to the fragment's handler, decodes the reply
 * into the three thresholds, and loads them into the edit box.
 */
package app.device.settings;

import java.util.Arrays;

public class IaqReadRunnable implements Runnable {
    public final IaqLedFragment fragment;
    public IaqReadRunnable( IaqLedFragment fragment)
    {
        this.fragment = fragment;
    }
    @Override
    public void run() {


        // Reposting runs the parsing and view updates on the thread that created the fragment.
        fragment.handler.post(new Runnable() {

            @Override
            public void run() {

                // A reply shorter than 11 bytes is ignored and the defaults stay. Bytes 3 to 10
                // hold four little-endian 16-bit values: a flag word, then CO2, PM10 and PM2.5.
                // For example, bytes 0xE8, 0x03 give 232 + 768 = 1000.
                if(fragment.testCommand!=null && fragment.testCommand.reply.length>=11)
                {
                    int action = (fragment.testCommand.reply[3]&0xFF)+((fragment.testCommand.reply[4]&0xFF)<<8);
                    int co2 = (fragment.testCommand.reply[5]&0xFF)+((fragment.testCommand.reply[6]&0xFF)<<8);
                    int pm10 = (fragment.testCommand.reply[7]&0xFF)+((fragment.testCommand.reply[8]&0xFF)<<8);
                    int pm25 = (fragment.testCommand.reply[9]&0xFF)+((fragment.testCommand.reply[10]&0xFF)<<8);
                    android.util.Log.e("IAQLEDFragment",action+","+co2+","+pm10+","+pm25+":"+Arrays.toString(fragment.testCommand.reply));
                    // Each clear flag bit replaces its value with a fallback: bit 0 sets PM2.5 to
                    // 35, bit 1 sets PM10 to 70, bit 2 sets CO2 to 1000. For example, flags 5 keep
                    // PM2.5 and CO2 and set PM10 to 70.
                    if( (action&1) == 0)pm25=35;
                    if( (action&2) == 0)pm10=70;
                    if( (action&4) == 0)co2=1000;
                    fragment.sensorRanges.get(0).currentValue = pm25;
                    fragment.sensorRanges.get(1).currentValue = pm10;
                    fragment.sensorRanges.get(2).currentValue = co2;
                    // Setting the text also fires the watcher, which stores the value again and
                    // redraws the warning.
                    fragment.etValue.setText(""+fragment.getSelectedRange().currentValue);
                    fragment.updateFromInput();
                }
            }
        });
    }
}
