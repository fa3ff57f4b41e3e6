/*
 * Static helpers shared by the app's activities. They pack and unpack a version number, read
 * NUL-terminated byte strings and whole content URIs, show alert dialogs on the UI thread, check
 * and request Bluetooth LE permissions, read and write SharedPreferences, and map an AQI value to
 * a drawable. The static fields are shared state: the dialog methods hand their text to a posted
 * runnable through them, and the string preference helpers need currentActivity to be set first.
 * Within this class, only showLocationDisabledDialog sets it.
 */
package app.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.MainActivity;
import com.cynorix.isd.uno_next.R;

import app.util.StrBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class CommonUtils
{
  /**
   * Context for getStringPref and saveStringPref. While it is null, getStringPref throws and
   * saveStringPref catches the failure and returns false.
   */
  public static Activity currentActivity;
  /**
   * The dialog methods write these before posting to the UI thread, and the runnable reads them
   * when it runs, not when it is posted. The dialog therefore shows whatever text was stored last.
   */
  public static String dialogMessage, dialogTitle;
  public static boolean dialogShown;

  /**
   * Bits 15-12 hold the major part, bits 11-8 the minor part and the low byte the patch, padded to
   * two digits. Example: 0x1203 gives (0x1000>>12)=1, (0x200>>8)=2, 0x03=3, which formats as
   * "1.2.03".
   */
  public static String formatVersion(int version)
  {
    return String.format(
                            "%1$d.%2$d.%3$02d",
                            (version & 0xf000) >> 12,
                            (version & 0xf00) >> 8,
                            version & 0xff);
  }

  /**
   * Reverse of formatVersion. For example, "1.2.03" gives 1<<12 | 2<<8 | 3 = 0x1203 = 4611. It
   * returns -1 when a part is not a number or the input is null, and 0 when there are not exactly
   * three parts.
   */
  public static int parseVersion(String version)
  {
    try {
      // split takes a regex, in which "." would match any character, so dots are first turned into
      // underscores. This lets "1.2.3" and "1_2_3" split the same way.
      String[] numbers = version.replace(".", "_").split("_");
      int ver = 0;
      if (numbers.length == 3) {
        ver |= Integer.parseInt(numbers[0]) << 12;
        ver |= Integer.parseInt(numbers[1]) << 8;
        ver |= Integer.parseInt(numbers[2]);
        return ver;
      }
    } catch (Exception e) {
      Log.e("Common", "Parse String to Ver Fail");
      return -1;
    }

    // Reached for a well-formed string with two or four parts, such as "1.2".
    return 0;
  }

  /**
   * Reads from offset up to and including end, stopping early at a zero byte or the end of the
   * array. Example: with {'A','B',0,'C'}, offset 0 and end 3, the result is "AB". Each byte is
   * cast straight to char, so only bytes 0-127 map to the same character.
   */
  public static String readCString(byte[] buf, int offset, int end)
  {
    StringBuilder builder = new StringBuilder();

    while (offset < buf.length && offset <= end && buf[offset] != 0) {
      builder.append((char) buf[offset]);
      offset += 1;
    }

    return builder.toString();
  }

  /**
   * Returns the full content behind the URI, or null if opening or reading throws for any reason.
   * Callers must check for null.
   */
  public static byte[] readUriBytes(Activity act, Uri uri)
  {
    try {
      InputStream is = act.getContentResolver().openInputStream(uri);
      // available() is only an estimate and one read may return less, so the stream is read to
      // its end.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = is.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      byte[] data = out.toByteArray();
      int size = data.length;
      Log.e("Common", "Read uri binary = " + size);
      return data;
    } catch (Exception e) {
      Log.e("Common", "Can't open file", e);
      return null;
    }
  }

  /**
   * Prefers the live DeviceActivity, then MainActivity, so app strings resolve while either
   * exists. The last fallback is the system resources, which hold only framework strings, so an
   * app resource id is not found there.
   */
  public static String getStringRes(int resId)
  {
    if (DeviceActivity.instance != null) {
      return DeviceActivity.instance.getString(resId);
    } else if (MainActivity.instance != null) {
      Context context = MainActivity.instance;
      return context.getString(resId);
    } else {
      return Resources.getSystem().getString(resId);
    }
  }

    /**
     * Checks only the night bits of uiMode, so "undefined" counts as not dark.
     */
    public static boolean isDarkMode(Context context) {
      Configuration config = context.getResources().getConfiguration();
      return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

  /**
   * Can be called from any thread, because building and showing the dialog happen on the
   * activity's UI thread. Any exception from show is logged and dropped, so the caller gets no
   * sign that the dialog did not appear.
   */
  public static void showConfirmDialog(
                                          final Activity activity,
                                          final String title,
                                          final String msg,
                                          final Runnable onConfirm,
                                          final boolean useCancel)
  {
    dialogTitle = title;
    dialogMessage = msg;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);

        builder.setPositiveButton(
                                     getStringRes(R.string.ok),
                                     new DialogInterface.OnClickListener() {
                                       public void onClick(
                                                              DialogInterface dialog,
                                                              int id)
                                       {
                                         // A null callback is allowed; showMessage passes null to
                                         // get a plain OK box.
                                         if (onConfirm != null) {
                                           onConfirm.run();
                                         }
                                         dialog.cancel();
                                       }
                                     });

        // Without the flag, the dialog has only the positive button.
        if (useCancel) {
          builder.setNegativeButton(
                                       getStringRes(R.string.cancel),
                                       new DialogInterface.OnClickListener() {
                                         public void onClick(
                                                                DialogInterface dialog,
                                                                int id)
                                         {
                                           dialog.cancel();
                                         }
                                       });
        }

        // Dismissing with back or an outside tap runs this empty listener, so onConfirm runs only
        // when the positive button is pressed.
        builder.setOnCancelListener(
                                       new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(
                                                                DialogInterface dialog)
                                         {
                                         }
                                       });

        try {
          builder.show();
        } catch (Exception e) {
          Log.e("Common", "MSG Box can't display");
        }
      }
    });
  }

  /**
   * Same flow as showConfirmDialog, but the title is a fixed resource and not stored in
   * dialogTitle, and the Cancel button is always present. onReset runs only when the Reset button
   * is pressed.
   */
  public static void showResetDialog(
                                        final Activity activity,
                                        final String msg,
                                        final Runnable onReset)
  {
    dialogMessage = msg;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.mesh_reset_network);
        builder.setMessage(dialogMessage);

        builder.setPositiveButton(
                                     getStringRes(R.string.reset),
                                     new DialogInterface.OnClickListener() {
                                       public void onClick(
                                                              DialogInterface dialog,
                                                              int id)
                                       {
                                         if (onReset != null) {
                                           onReset.run();
                                         }
                                         dialog.cancel();
                                       }
                                     });

        builder.setNegativeButton(
                                     getStringRes(R.string.cancel),
                                     new DialogInterface.OnClickListener() {
                                       public void onClick(
                                                              DialogInterface dialog,
                                                              int id)
                                       {
                                         dialog.cancel();
                                       }
                                     });

        builder.setOnCancelListener(
                                       new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(
                                                                DialogInterface dialog)
                                         {
                                         }
                                       });

        try {
          builder.show();
        } catch (Exception e) {
          Log.e("Common", "MSG Box can't display");
        }
      }
    });
  }

  /**
   * A dialog with only an OK button and no callback.
   */
  public static void showMessage(final Activity activity, String title, String msg)
  {
    showConfirmDialog(activity, title, msg, null, false);
  }

  /**
   * Counts toward a threshold of 3. Fine location is worth 3 below API 31 and 1 from API 31 on,
   * and scan and connect add 1 each. Example: on API 31, location plus scan gives 2, which is
   * false; all three give 3, which is true. On API 30, location alone gives 3.
   */
  @SuppressLint("InlinedApi")
  public static boolean hasBlePermissions(Activity activity)
  {
    int permCounter = 0;

    if (ContextCompat.checkSelfPermission(
                     activity,
                     Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      // Before Android 12 the location permission alone is sufficient
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
      {
        permCounter += 3;
      } else {
        permCounter += 1;
      }
    }

    if (ContextCompat.checkSelfPermission(
                     activity,
                     Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
      permCounter += 1;
    }

    if (ContextCompat.checkSelfPermission(
                     activity,
                     Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
      permCounter += 1;
    }

    return permCounter >= 3;
  }

  /**
   * Always asks for all three permissions, whatever the API level. The answer arrives in the
   * activity's onRequestPermissionsResult with reqCode.
   */
  public static void requestBlePermissions(Activity activity, int reqCode)
  {
      String[] perms = {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.BLUETOOTH_SCAN,
          Manifest.permission.BLUETOOTH_CONNECT
      };
      ActivityCompat.requestPermissions(activity, perms, reqCode);
  }

  public static void openAppSettings(Activity activity)
  {
    // This action string is the one behind Settings.ACTION_APPLICATION_DETAILS_SETTINGS. The
    // "package:" URI below picks this app's own page.
    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.setData(Uri.parse(StrBuilder.of("package:").append(activity.getPackageName()).toString()));
    activity.startActivity(intent);
  }

  /**
   * Each key is kept in its own preferences file named after the key. A missing key and a stored
   * empty string both come back as null.
   */
  public static String getStringPref(String key)
  {
    SharedPreferences sp = currentActivity.getSharedPreferences(key, Activity.MODE_PRIVATE);
    String result = sp.getString(key, "");
    if (result.equalsIgnoreCase("")) {
      result = null;
    }
    return result;
  }

  /**
   * A null value returns false and writes nothing. An empty string is stored but reads back as
   * null from getStringPref. commit writes to disk before returning.
   */
  public static boolean saveStringPref(String key, String value)
  {
    try {
      if (value == null) {
        return false;
      }
      SharedPreferences mSharedPreferences = currentActivity.getSharedPreferences(key, Activity.MODE_PRIVATE);
      SharedPreferences.Editor mEditor = mSharedPreferences.edit();
      mEditor.putString(key, value);
      mEditor.commit();
      mEditor.apply();
      return true;
    } catch (Exception e) {
      // Any failure, including a null currentActivity, is logged with its message and reported as
      // false.
      Log.e("Common", StrBuilder.of("存檔失敗").append(e.getMessage()).toString());
      return false;
    }
  }

  /**
   * Reads the app's default preferences through MainActivity.instance. Any exception, including a
   * stored value that is not an int, is logged and def is returned.
   */
  public static int getDefaultIntPref(String key, int def)
  {
    try {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance);
      int result = pref.getInt(key, def);
      return result;
    } catch (Exception e) {
      Log.e("Common", "Can't get key", e);
      return def;
    }
  }

  public static void setDefaultIntPref(String key, int value)
  {
    try {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance);
      // commit writes synchronously on the calling thread. A failure is only logged.
      pref.edit().putInt(key, value).commit();
    } catch (Exception e) {
      Log.e("Common", "Can't set key", e);
    }
  }

  /**
   * Reads the same default preferences file as getDefaultIntPref, but through the given activity,
   * and exceptions reach the caller.
   */
  public static int getIntPref(Activity act, String key, int def)
  {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
    int result = sp.getInt(key, def);
    return result;
  }

  /**
   * Sets currentActivity as a side effect. Unlike the other dialog methods, it builds and shows
   * the dialog directly, so it must be called on the UI thread.
   */
  public static void showLocationDisabledDialog(Activity activity)
  {
    CommonUtils.currentActivity = activity;
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
    builder.setTitle(R.string.location_not_enabled_title);
    builder.setMessage(R.string.location_not_enabled_msg);
    builder.setPositiveButton(R.string.ok, new CancelClickListener());
    builder.show();
  }

  /**
   * Opens the system location settings, so the user can turn location services on.
   */
  public static void openLocationSettings(Activity activity)
  {
    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
  }

  /**
   * 0-80 gives green, 81-100 yellow, 101-400 red, and above 400 purple. Negative values fall
   * through to gray. Example: 95 is outside 0-80 and matches 81-100, so it gives yellow; -1
   * matches none of the ranges and gives gray.
   */
  public static int getAqiIconRes(int aqi)
  {
    int backgroundImage;
    if (aqi < 0 || aqi > 80) {
      if (aqi >= 81 && aqi <= 100) {
        backgroundImage = R.drawable.aqi_yellow;
      } else if (aqi >= 101 && aqi <= 400) {
        backgroundImage = R.drawable.aqi_red;
      } else if (aqi > 400) {
        backgroundImage = R.drawable.aqi_purple;
      } else {
        backgroundImage = R.drawable.aqi_gray_circle;
      }
    } else {
      backgroundImage = R.drawable.aqi_green;
    }
    return backgroundImage;
  }

}
