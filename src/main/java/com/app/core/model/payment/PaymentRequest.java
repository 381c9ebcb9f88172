/*
 * Wraps one payment round trip with CartApi. The action number given at construction picks which
 * payment call execute sends, and this object then gets the reply as its ResponseListener.
 * onResponse maps each reply code to one ActionsCallback method. On success, codes 49, 52 and 79
 * also store the reply JSON and its ID. The getters read fields from that stored reply, and
 * submitHostedPaymentResult sends the stored ID, so both depend on an earlier successful parse.
 */
package com.app.core.model.payment;

import com.d.a.api.CartApi;
import com.d.a.callback.ActionsCallback;
import com.d.a.callback.ResponseListener;
import com.app.sdk.error.ApiResult;
import com.app.sdk.error.HttpStatusError;
import com.d.a.request.ApiResponse;
import com.d.a.request.JsonResponse;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRequest implements ResponseListener {

    /**
     * Chooses the CartApi call in execute; only the values 0 to 4 send a request.
     */
    private int action;

    /**
     * Replaced by each call to execute or submitHostedPaymentResult, so onResponse reports to
     * whichever callback was set last.
     */
    private ActionsCallback callback;
    /**
     * Last parsed reply body, null until parseResponse succeeds; while null, every getter below
     * catches the failure and returns null or false.
     */
    private JSONObject response;

    /**
     * The reply's ID field, passed to getHostedPaymentStatus; it stays null until a parsed reply
     * contains ID.
     */
    private String id;

    /**
     * Read only by action 3, which sends its string form, so setExtraData must be called before
     * execute for that action.
     */
    private JSONObject extraData;

    public PaymentRequest(int action) {
        this.action=action;
    }

    public String getResponseType() {
        String responseType;
        try {
            // Reads type from the nested response object, e.g. {"response":{"type":"x"}} gives
            // "x"; a missing object or key yields null.
            JSONObject jsonResponse = response.getJSONObject("response");
            responseType=jsonResponse.getString("type");
        } catch (Exception e) {
            e.printStackTrace();
            responseType=null;
        }
        return responseType;
    }

    public String getCardEntryUrl() {
        String cardEntryUrl = null;
        try {
            // cardEntryURL sits under terminalEndPoints, and the result is null when either of
            // them is absent.
            JSONObject jsonEndPoints = response.getJSONObject("terminalEndPoints");
            cardEntryUrl=jsonEndPoints.getString("cardEntryURL");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cardEntryUrl;
    }

    public String getOrderClientId() {
        String orderClientId = null;
        try {
            orderClientId = response.getString("orderClientID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orderClientId;
    }

    public boolean isPaid() {
        boolean isPaid=false;
        try {
            // A missing reply or isPaid key also gives false, so false does not tell unpaid apart
            // from unknown.
            isPaid = response.getBoolean("isPaid");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPaid;
    }

    /**
     * storedCardId is used only by action 4, and basket is not read by action 3; an action outside
     * 0 to 4 sends nothing, so the callback is never called.
     */
    public void execute(Basket basket, String storedCardId, ActionsCallback callback) {
        this.callback=callback;
        switch(action) {
            case 0:
                CartApi.getInstance().payWithPresentCard(basket.getCartId(), this);
                break;

            case 1:
                CartApi.getInstance().hostedCashPayment(basket.getCartId(), this);
                break;

            case 2:
                CartApi.getInstance().hostedPaypalPayment(basket.getCartId(), this);
                break;

            case 3:
                CartApi.getInstance().payWithAndroidPay2(this,extraData.toString());
                break;

            case 4:
                CartApi.getInstance().storedCardPayment(basket.getCartId(),storedCardId,this);
                break;
        }
    }

    /**
     * Wraps result as {"HostedPaymentPageResult": result} and asks for the status with the id
     * stored by an earlier parse; if no parse has set it, id is null.
     */
    public void submitHostedPaymentResult(String result, ActionsCallback callback) {

        this.callback=callback;

        JSONObject jsonObj=null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("HostedPaymentPageResult", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CartApi.getInstance().getHostedPaymentStatus(jsonObj,id,this);
    }

    public void setExtraData(JSONObject extraData) {
        this.extraData = extraData;
    }

    public void parseResponse(ApiResponse response) {
        try {
            // The cast requires a JsonResponse; any failure is caught and leaves the earlier
            // response and id in place. A reply without ID still replaces response but keeps the
            // old id.
            this.response=((JsonResponse)response).getJsonObject();
            id = this.response.getString("ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The response code tells which request the response belongs to
    @Override
    public void onResponse(ApiResponse response) {
        // The success and error branches dispatch on the same codes; each success call passes
        // ApiResult(0,null), except code 79, which passes null.
        if(response.error==null) {
            if(response.code==49) {
                parseResponse(response);
                callback.onBlocked(true,new ApiResult(0,null),null);
            } else if (response.code==50) {
                callback.onUnblocked(true,new ApiResult(0,null),null);
            } else if (response.code==51) {
                callback.onMuted(true,new ApiResult(0,null),null);
            } else if (response.code==52) {
                parseResponse(response);
                callback.onUnmuted(true,new ApiResult(0,null),null);
            } else if (response.code==53) {
                // Code 53 forwards only clientID; if it is missing, the callback gets an empty
                // object.
                JSONObject jsonObj=new JSONObject();
                try {
                    JSONObject jsonResponse = ((JsonResponse) response).getJsonObject();
                    jsonObj.put("clientID", jsonResponse.getString("clientID"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onPinned(true,new ApiResult(0,null),jsonObj);
            } else if (response.code==54) {
                callback.onUnpinned(true, new ApiResult(0, null), null);
            } else if (response.code==55) {
                callback.onHidden(true,new ApiResult(0,null),null);
            } else if (response.code==56) {
                callback.onShown(true,new ApiResult(0,null),null);
            } else if (response.code==59) {
                JSONObject jsonObj=new JSONObject();
                try {
                    JSONObject jsonResponse = ((JsonResponse) response).getJsonObject();
                    Boolean isPaid=jsonResponse.getBoolean("isPaid");
                    jsonObj.put("isPaid",isPaid);
                    // The message is copied only when isPaid is false, e.g.
                    // {isPaid:false,response:{message:m}} gives {isPaid:false,message:m}; a
                    // missing key stops the copy, and whatever was put so far is still sent.
                    if (!isPaid) {
                        JSONObject responseObj=jsonResponse.getJSONObject("response");
                        jsonObj.put("message",responseObj.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onNotified(true,new ApiResult(0,null),jsonObj);
            } else if (response.code==79) {
                parseResponse(response);
                callback.onActionComplete(true,null);
            }
        } else {

            if(response.code==49) {
                // With null the call inside throws and is caught, so the stored response and id
                // stay as they were.
                parseResponse(null);
                callback.onBlocked(false,new ApiResult(0,null),null);
            } else if (response.code==50) {
                callback.onUnblocked(false,new ApiResult(0,null),null);
            } else if (response.code==51) {
                callback.onMuted(false,new ApiResult(0,null),null);
            } else if (response.code==52) {
                callback.onUnmuted(false,new ApiResult(0,null),null);
            } else if (response.code==53) {
                callback.onPinned(false,new ApiResult(0,null),null);
            } else if (response.code==54) {
                callback.onUnpinned(false,new ApiResult(0,null),null);
            } else if (response.code==55) {
                callback.onHidden(false,new ApiResult(0,null),null);
            } else if (response.code==56) {
                callback.onShown(false,new ApiResult(0,null),null);
            } else if (response.code==79) {
                // Unlike its success path, the failure for 79 carries the reply's message.
                callback.onActionComplete(false,new ApiResult(0,response.getMessage()));
            } else if (response.code==59) {
                // A 409 Conflict is passed through as is, and every other status or a network
                // error is reported as 400.
                if (response.error instanceof HttpStatusError && ((HttpStatusError)response.error).getStatusCode()==HttpURLConnection.HTTP_CONFLICT) {
                    callback.onNotified(false, new ApiResult(HttpURLConnection.HTTP_CONFLICT, response.getMessage()), null);
                } else {
                    callback.onNotified(false, new ApiResult(HttpURLConnection.HTTP_BAD_REQUEST, response.getMessage()), null);
                }
            }
        }
    }
}
