/*
 * Wraps the Midas payment API for the game. Each public pay method first refreshes identity fields
 * from the MSDK login record through setParams, fills a game or month request from them, and
 * launches payment on the activity from ML_Android.getActivity(). The identity fields are shared
 * mutable state on one instance, so every call overwrites what the last one left. Results arrive
 * through the game and open-service callback methods, which turn a response into a pipe-joined
 * string or an error code and pass it with an event name to native code through dispatchCmd.
 */
package com.tencent.Q108;

import android.util.Log;

import com.pay.api.APPayResponseInfo;
import com.pay.api.IAPPayGameServiceCallBack;
import com.pay.api.IAPPayOpenServiceCallBack;
import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.IAPMidasPayCallBack;
import com.tencent.midas.api.request.APMidasGameRequest;
import com.tencent.midas.api.request.APMidasMonthRequest;
import com.tencent.msdk.WeGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;

public class MidasPay implements IAPPayGameServiceCallBack, IAPPayOpenServiceCallBack
{
	/**
	 * Created lazily by getInstance; nothing shown resets it, so one instance and its fields live
	 * for the whole process.
	 */
	private static MidasPay _instance = null;

	private String userId = "";		// QQ的openid或者微信的原始openid
	private String userKey = "";	// QQ的accesstoken或者微信的classtoken
	private String sessionId = "";	// QQ的openid或者微信的hy_gameid
	private String sessionType = "";	// QQ的kp_actoken或者微信的wc_actoken
	/**
	 * Filled from the quality argument of the two save-number game calls; other calls leave the
	 * previous value in place.
	 */
	private String saveValue = "";
	private String pf = "";
	private String pfKey = "";
	private String acctType = "";
	private String tokenUrl = "";
	private int resId = 0;
	/**
	 * Sent unchanged as offerId on every request this class builds.
	 */
	private String offerId = "1450000686";

	/**
	 * One callback per request kind, each built on the first call of its pay method and reused by
	 * later calls.
	 */
	IAPMidasPayCallBack _moneySaveCallback;
	IAPMidasPayCallBack _moneyNSaveCallback;
	IAPMidasPayCallBack _monthCallback;
	IAPMidasPayCallBack _yingxiaoSaveCallback;

	public static MidasPay getInstance() {
		if (_instance == null) {
			_instance = new MidasPay();
		}
		return _instance;
	}
	
	/**
	 * Reads the current login record first, so the SDK is initialized with the account that is
	 * logged in at this moment.
	 */
	public void init(String payEnvirenment)
	{
		setParams();

		APMidasGameRequest initRequest = new APMidasGameRequest();
		initRequest.offerId = offerId;
		// QQ或微信的openid
		initRequest.openId = userId;		
		// QQ或微信的accesstoken
		initRequest.openKey = userKey;	
		// QQ填openid，微信填hy_gameid
		initRequest.sessionId = sessionId;
		// QQ固定为kp_actoken,微信固定为wc_actoken
		initRequest.sessionType = sessionType;
		// Pf参数
		initRequest.pf = pf;
		// Pf参数，MSDK登陆会返回，必须把该字段传入。
		initRequest.pfKey = pfKey;
        // 初始化，必须传入米大师的环境ID
		APMidasPayAPI.setEnv(payEnvirenment);
		// The environment must already be set when init runs, which is why setEnv comes first.
		APMidasPayAPI.init(ML_Android.getActivity(), initRequest);
		APMidasPayAPI.setLogEnable(true);	
	}

	/**
	 * Reloads every identity field from MSDK's stored login record; it runs at the start of each
	 * pay call so a re-login or refreshed token is picked up.
	 */
	private void setParams()
	{
		LoginRet loginRet = new LoginRet();
        WGPlatform.WGGetLoginRecord(loginRet);
		userId = loginRet.open_id;
		// Takes the value of the first token whose type is 2; if none matches, userKey keeps
		// whatever an earlier call stored.
		if (loginRet.platform == WeGame.QQPLATID) {
			for (int i = 0; i < loginRet.token.size(); i++) {
				TokenRet pToken = loginRet.token.get(i);
				if (pToken.type == 2) {
					userKey = pToken.value;
					break;
				}
			}
	
			// For any platform other than QQPLATID or WXPLATID, userKey, sessionId and sessionType
			// are left unchanged from earlier calls.
			sessionId = "openid";
			sessionType = "kp_actoken";					
		} else if (loginRet.platform == WeGame.WXPLATID) {
			for (int i = 0; i < loginRet.token.size(); i++) {
				TokenRet pToken = loginRet.token.get(i);
				if (pToken.type == 3) {
					userKey = pToken.value;
					break;
				}
			}
	
			sessionId = "hy_gameid";
			sessionType = "wc_actoken";			
		}
		// These fields feed init; the pay methods send a pf from WGGetPf instead and use only
		// pfKey from here.
		pf = loginRet.pf;
		pfKey = loginRet.pf_key;
		acctType = "common";
	}

	/**
	 * Fixed-amount game currency purchase: quality becomes saveValue, and isCanChange is false, so
	 * the amount is passed as given.
	 */
	public void payGameWithSaveNumber(String zoneId, String pfCustom, String quality)
	{
		if (null == _moneySaveCallback)
		{
			_moneySaveCallback = new MidasGmCallBack(this);
		}
		
		setParams();
		
		saveValue = quality;
		resId = R.drawable.icon_yinpiao;
	
		// This local shadows the pf field, so the request carries the pf built from pfCustom
		// rather than the one in the login record.
		String pf = WGPlatform.WGGetPf(pfCustom);

		APMidasGameRequest request = new APMidasGameRequest();
		request.offerId = offerId;
		// QQ或微信的openid
		request.openId = userId;		
		// QQ或微信的accesstoken
		request.openKey = userKey;	
		// QQ填openid，微信填hy_gameid
		request.sessionId = sessionId;
		// QQ固定为kp_actoken,微信固定为wc_actoken
		request.sessionType = sessionType;
		//游戏所在大区的ID
		request.zoneId = zoneId;				
		// Pf参数
		request.pf = pf;
		// Pf参数，MSDK登陆会返回，必须把该字段传入。
		request.pfKey = pfKey;
		// 此处需要传入acctType参数，取值:"common"
		request.acctType = acctType;
		// 充值的游戏币数量
		request.saveValue = saveValue;

		request.isCanChange = false;
		//扣款时在游戏中显示的游戏币图标
		request.resId = resId;

		// 发起支付请求
		APMidasPayAPI.launchPay(ML_Android.getActivity(), request, _moneySaveCallback);
	}  
	
	/**
	 * Same as the fixed-amount purchase but sets no saveValue on the request, and keeps its own
	 * callback.
	 */
	public void payGameWithoutSaveNumber(String zoneId, String pfCustom)
	{
		if (null == _moneyNSaveCallback)
		{
			_moneyNSaveCallback = new MidasGmCallBack(this);
		}
		
		setParams();

		resId = R.drawable.icon_yinpiao;
	
		String pf = WGPlatform.WGGetPf(pfCustom);

		APMidasGameRequest request = new APMidasGameRequest();
		request.offerId = offerId;
		// QQ或微信的openid
		request.openId = userId;
		// QQ或微信的accesstoken
		request.openKey = userKey;
		// QQ填openid，微信填hy_gameid
		request.sessionId = sessionId;
		// QQ固定为kp_actoken,微信固定为wc_actoken
		request.sessionType = sessionType;
		//游戏所在大区的ID
		request.zoneId = zoneId;	
		// Pf参数
		request.pf = pf;
		// Pf参数，MSDK登陆会返回，必须把该字段传入。
		request.pfKey = pfKey;
		// 此处由于没有输入数字，所以无需输入savenumber参数。
		//扣款时在游戏中显示的游戏币图标
		request.resId = resId;
		// 此处需要传入acctType参数，取值:"common"
		request.acctType = acctType;

		// 发起支付请求
		APMidasPayAPI.launchPay(ML_Android.getActivity(), request, _moneyNSaveCallback);
	}
	
	
	/**
	 * Monthly subscription purchase with a count of one and an editable amount.
	 */
	public void payMonthWithSaveNumber(String zoneId, String pfCustom, String serviceCode, String serviceType, String remark)
	{
		if (null == _monthCallback)
		{
			_monthCallback = new MidasCallBack(this);
		}

		setParams();

		resId = R.drawable.icon_yinpiao;

		String pf = WGPlatform.WGGetPf(pfCustom);

		APMidasMonthRequest monthRequest = new APMidasMonthRequest();
		monthRequest.offerId = offerId;
		//QQ或微信的openid
		monthRequest.openId = userId;
		//QQ或微信的accesstoken
		monthRequest.openKey = userKey;
		//QQ填openid，微信填hy_gameid
		monthRequest.sessionId = sessionId;	
		//QQ固定为kp_actoken,微信固定为wc_actoken
		monthRequest.sessionType = sessionType;
		//游戏所在大区的ID
		monthRequest.zoneId = zoneId;			
		//Pf参数
		monthRequest.pf = pf;
		//Pf参数，MSDK登陆会返回，必须把该字段传入。
		monthRequest.pfKey = pfKey;
		monthRequest.serviceCode = serviceCode;					
		//此处默认输入为“会员”
		monthRequest.serviceName = "会员";
		//无法解析时默认为1
		try {
			// Falls back to 1 on any unparsable text; for example "3" gives 3, while "abc" or null
			// both throw NumberFormatException and give 1.
			monthRequest.serviceType = Integer.parseInt(serviceType);
		} catch (NumberFormatException e) {
			monthRequest.serviceType = 1;
		}
		//扣款时在游戏中显示的游戏币图标
		monthRequest.resId = resId;
		//包月次数
		monthRequest.saveValue = "1";
		monthRequest.isCanChange = true;
		monthRequest.remark = remark;	
		//发起支付请求
		APMidasPayAPI.launchPay(ML_Android.getActivity(), monthRequest, _monthCallback);
		Log.d("MidasPay", "remark:" + remark.toString());
	}

	/**
	 * Game currency purchase that also carries the marketing fields of mpInfo (channel, discount
	 * type and URL, extras) to the SDK.
	 */
	public void LaunchMPSaveCurrencyView(String zoneId, String pfCustom, String quality, String payChannel, String discountType, String discountUrl, String extras)
	{
		if (null == _yingxiaoSaveCallback)
		{
			_yingxiaoSaveCallback = new MidasGmCallBack(this);
		}
	    
		setParams();
		
		saveValue = quality;
		resId = R.drawable.icon_yinpiao;
	
		String pf = WGPlatform.WGGetPf(pfCustom);

		APMidasGameRequest midasGameRequest = new APMidasGameRequest();
		midasGameRequest.offerId = offerId;
		// QQ或微信的openid
		midasGameRequest.openId = userId;		
		// QQ或微信的accesstoken
		midasGameRequest.openKey = userKey;	
		// QQ填openid，微信填hy_gameid
		midasGameRequest.sessionId = sessionId;
		// QQ固定为kp_actoken,微信固定为wc_actoken
		midasGameRequest.sessionType = sessionType;
		//游戏所在大区的ID
		midasGameRequest.zoneId = zoneId;				
		// Pf参数
		midasGameRequest.pf = pf;
		// Pf参数，MSDK登陆会返回，必须把该字段传入。
		midasGameRequest.pfKey = pfKey;
		// 此处需要传入acctType参数，取值:"common"
		midasGameRequest.acctType = acctType;
		// 充值的游戏币数量
		midasGameRequest.saveValue = saveValue;

		midasGameRequest.resId = resId;
		String pay_channel = payChannel;
		
		midasGameRequest.mpInfo.payChannel = pay_channel;
		midasGameRequest.mpInfo.discountType = discountType;
		midasGameRequest.mpInfo.discountUrl = discountUrl;
		midasGameRequest.mpInfo.extras = extras;
		
		//发起支付请求
		APMidasPayAPI.launchPay(ML_Android.getActivity(), midasGameRequest, _yingxiaoSaveCallback);
	}

	/**
	 * Reported when the payment needs a fresh login; native code gets "onLoginExpiry" with an
	 * empty argument.
	 */
	@Override
	public void PayGameNeedLogin() {
		dispatchCmd("onLoginExpiry", "");
	}

	@Override
	public void PayGameServiceCallBack(APPayResponseInfo info) {
		Log.d("PayGameServiceCallBack", info.toString());
	    // Only resultCode 0 produces a result string; any other code is forwarded on its own.
	    if (info.resultCode == 0)
	    {
	    	/*支付 成功： payState ＝0
	          支付 失败：payState ＝1
	          支付 结果未知：payState = －1*/
	    	/*未发货： provideState ＝ 0，表示没有进行道具发放；
	          已发货：provideState = 1，表示已经进行了道具发放；(虚拟币发放成功)*/
	  		String res = info.realSaveNum + "|" + info.payChannel + "|" + info.payState + "|" + info.provideState;
	    	// For example realSaveNum 60, payState 0 and provideState 1 produce 60, the channel, 0
	    	// and 1 joined by "|".
	    	dispatchCmd("onDistributeGoodsFinish", res);
	    }
	    else
	    {
	    	// The code is sent as its decimal text, the empty-string concatenation doing the
	    	// conversion.
	    	dispatchCmd("onDistributeGoodsFailue", info.resultCode + "");
	    }
	}
	
	@Override
	public void PayOpenServiceNeedLogin() {
		dispatchCmd("onOpenLoginExpiry", "");
	}

	/**
	 * Mirrors the game callback but with the open-service event names, so native code can tell the
	 * two flows apart.
	 */
	@Override
	public void PayOpenServiceCallBack(APPayResponseInfo info) {
		Log.d("PayOpenServiceCallBack", info.toString());
	    if (info.resultCode == 0)
	    {
	    	/*支付 成功： payState ＝0
	          支付 失败：payState ＝1
	          支付 结果未知：payState = －1*/
	    	/*未发货： provideState ＝ 0，表示没有进行道具发放；
	          已发货：provideState = 1，表示已经进行了道具发放；(虚拟币发放成功)*/
	  		String res = info.realSaveNum + "|" + info.payChannel + "|" + info.payState + "|" + info.provideState;
	    	dispatchCmd("onOpenServiceFinish", res);
	    }
	    else
	    {
	    	dispatchCmd("onOpenServiceFailue", info.resultCode + "");
	    }		
	}
	
	/**
	 * Bridge to native code: every result and login-expiry event from this class leaves through
	 * this one call as an event name plus a string argument.
	 */
	private static native void  dispatchCmd(String func, String arg);
}
