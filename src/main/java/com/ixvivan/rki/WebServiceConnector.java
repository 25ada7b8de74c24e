/*
 * Builds and sends SOAP 1.1 requests for the attendance, leave, work-log and device-registration
 * operations, and sends a panic alert by SMS. Each public operation method first stores its SOAP
 * action and a fresh request object in shared instance fields and adds its parameters. It then
 * calls invokeWebService, which builds the envelope and transport from those fields and returns
 * the response as text. Employee and leave-type IDs are read from Preference and sent as integers
 * through updateRequestEntry. The SMS path registers two broadcast receivers that report send and
 * delivery results with toasts, and removeBroadCastReciever undoes that registration.
 */
package com.ixvivan.rki;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

/**
 * <p>
 * Singleton facade for the SOAP web service operations and the panic help SMS.
 * </p>
 */
public class WebServiceConnector {
    public final String TAG = WebServiceConnector.class.getSimpleName();
    /**
     * Each operation name is used twice: appended to the namespace it forms the SOAP action, and
     * it is also the method name of the request object.
     */
    public final String LOGIN_OPERATION = "AuthenticateUser";
    public final String CHECKIN_OPERATION = "CheckinTime";
    public final String CHECKOUT_OPERATION = "CheckoutTime";
    public final String LEAVE_TYPE_OPERATION = "LeaveTypes";
    public final String LEAVE_OPERATION="ApplyLeave";
    public final String WORKLOG_OPERATION="DailyWorkLog";
    public final String HELP_OPERATION="PanicHelp";
    public final String REMAINING_LEAVE_OPERATION = "RemainingLeaves";
    public final String GET_CHECK_IN_TIME_OPERATION = "LoginStatus";
    public final String DEVICE_REGISTERATION_OPERATION = "RegisterDevice";
    private final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    private final String SOAP_ADDRESS = "https://app.service.example/Services.asmx";
    /**
     * Created on first use by getInstance; all callers share this one object, and with it the
     * request, action and envelope fields below.
     */
    static WebServiceConnector sWebServiceConnector = null;
    /**
     * Set by each operation method just before invokeWebService reads it, so SOAP_ACTION and
     * request must be assigned together for a call to carry a matching action and body.
     */
    private String SOAP_ACTION;
    private SoapSerializationEnvelope envelope;
    private AndroidHttpTransport androidHttpTransport;
    private SoapObject request = null;
    private SoapObject objMessages = null;
    /**
     * Static flag shared across contexts; it is set once PanicAlarm has registered both SMS
     * receivers and cleared by removeBroadCastReciever.
     */
    public static boolean isBroadcastRecieverRegistered = false;

    private WebServiceConnector() {

    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static WebServiceConnector getInstance() {
        if (sWebServiceConnector == null) {
            sWebServiceConnector = new WebServiceConnector();
        }
        return sWebServiceConnector;
    }

    /**
     * Runs when the delivery PendingIntent from PanicAlarm is broadcast and shows the same
     * confirmation whatever result code it carries.
     */
    BroadcastReceiver mdeliveryBCReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String deliver_text = "Help is registered !!! Assistance will reach you soon";
            Toast.makeText(context, deliver_text, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Handles the sent PendingIntent; getResultCode carries the SmsManager outcome for one
     * message.
     */
    BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = "";
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // Only a successful send records the help-raise time; the error codes just
                    // choose the toast text.
                    Preference.getInstance().setHelpRaiseTime(System.currentTimeMillis());
                    s = "Transmission successful";
                    break;
                case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    s = "Transmission failed";
                    break;
                case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF:
                    s = "Device is in flight mode";
                    break;
                case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:
                    s = "No SMS service available";
                    break;
                case android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE:
                    s = "No Network Service or SMS service ";
                    break;
                // Codes not listed leave the text empty, and the toast below is still shown.
                default:
                    break;
            }
            Toast.makeText(context, s, Toast.LENGTH_LONG).show();
        }
    };


    /**
     * Rebuilds the envelope and the HTTP transport on every call from the current request field,
     * so it must run after the operation method has assigned request.
     */
    protected void SetEnvelope() {
        try {
            envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;// included for .net
            envelope.setOutputSoapObject(request);
            androidHttpTransport = new AndroidHttpTransport(SOAP_ADDRESS);
            androidHttpTransport.setXmlVersionTag("<?xml version =\"1.0\" encoding=\"utf-8\"?>");
            // With debug set, the ksoap2 transport keeps the raw request and response XML in its
            // requestDump and responseDump fields.
            androidHttpTransport.debug = true;

        } catch (Exception e) {
            System.out.println("Soap Exception---->>>" + e.toString());
        }
    }

    /**
     * Sends the pending request and returns the response text. Failures are not thrown: any
     * exception (network error, SOAP fault, or a null response reaching toString) is logged, and
     * its toString becomes the return value. Callers therefore tell success from failure by
     * inspecting the string, as WorklogFragment does with Config.SUCCEED_CALL.
     */
    private String invokeWebService(){
        String responseResult= null;
        try {
            SetEnvelope();
            // Invoke web service and getting response
            androidHttpTransport.call(SOAP_ACTION, envelope);
            responseResult = envelope.getResponse().toString();
        } catch (Exception e) {
            Log.e("soap", e.toString());
            e.printStackTrace();
            System.out.println("Soap Exception---->>>" + e.toString());
            responseResult = e.toString();
        }
        return responseResult;
    }

    /**
     * Sends the username and password as plain string properties and returns the service reply
     * unchanged.
     */
    public String AuthenticateUser(String username, String password) {
        SOAP_ACTION = WSDL_TARGET_NAMESPACE + LOGIN_OPERATION;
        request = new SoapObject(WSDL_TARGET_NAMESPACE,
                LOGIN_OPERATION);
        request.addProperty("Username", username);
        request.addProperty("Password", password);
        return invokeWebService();
    }

    /**
     * Takes no parameters, so the request holds only the operation element.
     */
    public String LeaveType() {
        SOAP_ACTION = WSDL_TARGET_NAMESPACE + LEAVE_TYPE_OPERATION;
        request = new SoapObject(WSDL_TARGET_NAMESPACE,
                LEAVE_TYPE_OPERATION);
        return invokeWebService();
    }

    /**
     * Adds the stored employee ID first, then the check-in time, the two coordinates and the
     * base64 image text as strings, in that order.
     */
    public String checkinTime(String geolongitude, String geolatitude, String checkInTime, String imageRaw64BaseData) {
        //Checkin
        SOAP_ACTION = WSDL_TARGET_NAMESPACE + CHECKIN_OPERATION;
        request = new SoapObject(WSDL_TARGET_NAMESPACE,
                CHECKIN_OPERATION);
        updateRequestEntry(request, Config.KEY_EMP_ID);
        request.addProperty(Config.CHECKIN, checkInTime);
        request.addProperty(Config.GEO_LONGITUDE, geolongitude);
        request.addProperty(Config.GEO_LATITUDE, geolatitude);
        request.addProperty(Config.HIDDEN_PIC_IN, imageRaw64BaseData);
        Log.d(TAG, "Punch checkin Time: " + checkInTime + " GeoLongitude " + geolongitude + " GeoLatitude " + geolatitude +
                "Checkin" + checkInTime + " HiddenPicIn " + imageRaw64BaseData);
        return invokeWebService();
    }


    /**
     * Follows the same pattern as checkinTime: the stored employee ID first, then the checkout
     * time, the raw and rounded times, and the base64 image.
     */
    public String checkoutTime(String checkoutTime, String rowTime, String roundedTime, String imageRaw64BaseData) {
        //Checkout
        SOAP_ACTION = WSDL_TARGET_NAMESPACE + CHECKOUT_OPERATION;
        request = new SoapObject(WSDL_TARGET_NAMESPACE,
               CHECKOUT_OPERATION);
        updateRequestEntry(request, Config.KEY_EMP_ID);
        request.addProperty(Config.CHECKOUT, checkoutTime);
        request.addProperty(Config.ROW_TIME, rowTime);
        request.addProperty(Config.ROUNDED_TIME, roundedTime);
        request.addProperty(Config.HIDDEN_PIC_OUT, imageRaw64BaseData);
        Log.d(TAG, "checkoutTime: " + checkoutTime + "RowTime" + rowTime +
                " ROUNDED_TIME " + roundedTime + " HiddenPicout " + imageRaw64BaseData);
        return invokeWebService();
    }


    /**
     * Copies nine values out of params under the same Config keys that WorklogFragment.getData
     * fills; a key absent from params is added with a null value.
     */
    public String UpdateWorklog(Context context, Map<String, String> params) {
        SOAP_ACTION = WSDL_TARGET_NAMESPACE + WORKLOG_OPERATION;
        request = new SoapObject(WSDL_TARGET_NAMESPACE, WORKLOG_OPERATION);
        updateRequestEntry(request, Config.KEY_EMP_ID);
        request.addProperty(Config.KEY_POLE_ERECTION, params.get(Config.KEY_POLE_ERECTION));
        request.addProperty(Config.KEY_CONDUCTOR, params.get(Config.KEY_CONDUCTOR));
        request.addProperty(Config.KEY_3ABC, params.get(Config.KEY_3ABC));
        request.addProperty(Config.KEY_1ABC, params.get(Config.KEY_1ABC));
        request.addProperty(Config.KEY_TF_16KVA, params.get(Config.KEY_TF_16KVA));
        request.addProperty(Config.KEY_TF_25KVA, params.get(Config.KEY_TF_25KVA));
        request.addProperty(Config.KEY_TF_63KVA, params.get(Config.KEY_TF_63KVA));
        request.addProperty(Config.KEY_BPL_CONNECTION, params.get(Config.KEY_BPL_CONNECTION));
        request.addProperty(Config.KEY_TOTAL_LABOUR, params.get(Config.KEY_TOTAL_LABOUR));
        return invokeWebService();
    }


    /**
     * Builds the alert text and sends it by SMS to two numbers from Config. Returns the address
     * line (the address plus a trailing newline), or null when no address was given. The message
     * holds the employee name and code from Preference, the optional address, and the coordinates
     * when a location is present.
     */
    public String PanicAlarm(Context context, android.location.Location location, String addressLocation) {
        String addressLine = null;
        if (addressLocation != null) {
            addressLine = addressLocation + " \n";
        }
        String msg = "Alarm!\nThis is alarming situation with " + Preference.getInstance().getString(Config.KEY_EMP_NAME)
                + "(" + Preference.getInstance().getString(Config.KEY_EMP_CODE) + ")\n";
        if (addressLine != null) {
            msg = msg + addressLine;
        }
        if (location != null) {
            // Coordinates are rounded half-up to two places, so a latitude of 28.6139 becomes
            // 28.61 and a longitude of 77.2090 becomes 77.21.
            msg = msg + " geo:lat " + new BigDecimal(location.getLatitude()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
                    + " lon " + new BigDecimal(location.getLongitude()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        msg = msg + "\nPlease send help!";
        try {
            //SMS
            String SENT = "sent";
            String DELIVERED = "delivered";

            // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT, so repeated calls
            // reuse one PendingIntent per action string.
            Intent sentIntent = new Intent(SENT);
      /*Create Pending Intents*/
            PendingIntent sentPI = PendingIntent.getBroadcast(
                    context, 0, sentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent deliveryIntent = new Intent(DELIVERED);

            PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0,
                    deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        /* Register for SMS send action */
            context.registerReceiver(sentReceiver, new IntentFilter(SENT));
            /* Register for Delivery event */
            context.registerReceiver(mdeliveryBCReciever, new IntentFilter(
                    DELIVERED));
            // The receivers are registered on the given context on every call; this flag tells
            // removeBroadCastReciever there is something to unregister.
            isBroadcastRecieverRegistered = true;
            /*Send SMS*/
            android.telephony.SmsManager smsManager = android.telephony.SmsManager.getDefault();
            // Both recipients get the same text and the same sent and delivered intents, so each
            // receiver can fire once per recipient and show a toast each time.
            smsManager.sendTextMessage(Config.S_V_JOHRI_RKIHR, null, msg, sentPI, deliverPI);
            smsManager.sendTextMessage(Config.RISHI_MUDGAL_RKIHR, null, msg, sentPI, deliverPI);
            // The registered time is stamped as soon as sendTextMessage returns, before any sent
            // result arrives; the raise time is set separately in sentReceiver on success.
            Preference.getInstance().setHelpRegisteredTime(System.currentTimeMillis());
        } catch (Exception ex) {
            // Any failure while registering or sending is shown as a toast with the exception
            // message, and addressLine is still returned afterwards.
            Toast.makeText(context, ex.getMessage().toString(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
        return addressLine;
    }


    /**
     * Sends the employee ID and leave type ID from Preference as integers, then the dates, relief
     * person, reason and day count from params as strings. CONTACT_NO is added through a
     * PropertyInfo declared as Integer, holding the string value taken from params.
     */
    public String ApplyLeave(Context context, HashMap<String, String> params) {
        SOAP_ACTION = WSDL_TARGET_NAMESPACE + LEAVE_OPERATION;
        request = new SoapObject(WSDL_TARGET_NAMESPACE,LEAVE_OPERATION);
        updateRequestEntry(request, Config.KEY_EMP_ID);
        updateRequestEntry(request, Config.KEY_LEAVE_TYPE_ID);
        request.addProperty(Config.START_DATE, params.get(Config.START_DATE));
        request.addProperty(Config.END_DATE, params.get(Config.END_DATE));
        request.addProperty(Config.RELIEF_PERSON, params.get(Config.RELIEF_PERSON));
        request.addProperty(Config.REASON_OF_LEAVE, params.get(Config.REASON_OF_LEAVE));
        request.addProperty(Config.NO_OF_DAYS,params.get(Config.NO_OF_DAYS));
        PropertyInfo pi = new PropertyInfo();
        pi.setName(Config.CONTACT_NO);
        pi.setValue(params.get(Config.CONTACT_NO));
        pi.setType(Integer.class);
        request.addProperty(pi);
        Log.d(TAG, "ApplyLeave " + request.toString());
        return invokeWebService();
    }

    /**
     * Sends only the stored employee ID.
     */
    public String getRemainingNumberOfLeaves() {
        SOAP_ACTION = WSDL_TARGET_NAMESPACE + REMAINING_LEAVE_OPERATION;
        request = new SoapObject(WSDL_TARGET_NAMESPACE,
                REMAINING_LEAVE_OPERATION);
        updateRequestEntry(request, Config.KEY_EMP_ID);
        return invokeWebService();
    }

    /**
     * Sends the employee ID plus a fixed LoginStatus property whose value is the literal text
     * CheckinTime.
     */
    public String getCheckinTime(Context context) {
        SOAP_ACTION = WSDL_TARGET_NAMESPACE + GET_CHECK_IN_TIME_OPERATION;
        request = new SoapObject(WSDL_TARGET_NAMESPACE,
                GET_CHECK_IN_TIME_OPERATION);
        updateRequestEntry(request, Config.KEY_EMP_ID);
        request.addProperty("LoginStatus", "CheckinTime");
        return invokeWebService();
    }

    /**
     * Reads the value stored under key in Preference and sends it as an Integer property of the
     * same name. The stored text must parse as an int; otherwise Integer.parseInt throws
     * NumberFormatException. That exception escapes the calling operation method, because this
     * runs before invokeWebService's try block.
     */
    private void updateRequestEntry(SoapObject request, String key) {
        PropertyInfo pi = new PropertyInfo();
        pi.setName(key);
        pi.setValue(Integer.parseInt(Preference.getInstance().getString(key)));
        pi.setType(Integer.class);
        request.addProperty(pi);
    }

    /**
     * Sends the device token under a property named after the operation itself, then logs the
     * reply and returns it.
     */
    public String synchdeviceId(Context context, String token) {
        SOAP_ACTION = WSDL_TARGET_NAMESPACE + DEVICE_REGISTERATION_OPERATION;
        request = new SoapObject(WSDL_TARGET_NAMESPACE,
                DEVICE_REGISTERATION_OPERATION);
        updateRequestEntry(request, Config.KEY_EMP_ID);
        request.addProperty("RegisterDevice", token);
        String result = invokeWebService();
        Log.d(TAG, "synchdeviceId: " + result);
        return result;
    }


    /**
     * Must be given the same context PanicAlarm registered with, since unregisterReceiver throws
     * IllegalArgumentException for a receiver that context does not hold. The flag check skips the
     * calls when nothing was registered.
     */
    public void removeBroadCastReciever(Context context) {
        if (WebServiceConnector.isBroadcastRecieverRegistered) {
            context.unregisterReceiver(sentReceiver);
            context.unregisterReceiver(mdeliveryBCReciever);
            WebServiceConnector.isBroadcastRecieverRegistered = false;
        }
    }
}
