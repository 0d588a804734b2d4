/*
 * Adapts the Midas payment callback to a game-service callback. A need-login event is passed
 * straight on. A payment response is copied field by field into an APPayResponseInfo before it is
 * delivered. With a null callback both events are dropped.
 */
package com.tencent.Q108;

import com.pay.api.APPayResponseInfo;
import com.pay.api.IAPPayGameServiceCallBack;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.midas.api.IAPMidasPayCallBack;
import com.tencent.midas.comm.APBeanUtil;

class MidasGmCallBack implements IAPMidasPayCallBack{

	private IAPPayGameServiceCallBack _serviceCallback = null;

	public MidasGmCallBack(IAPPayGameServiceCallBack serviceCallback){
		_serviceCallback = serviceCallback;
	}

	@Override
	public void MidasPayNeedLogin() {
		if (_serviceCallback != null){
			_serviceCallback.PayGameNeedLogin();
		}
	}

	@Override
	public void MidasPayCallBack(APMidasResponse paramAPMidasResponse) {
		if (_serviceCallback != null){
			APPayResponseInfo localAPPayResponseInfo = new APPayResponseInfo();
			try {
				// If copying fails, the trace is printed and the partly filled object is still
				// delivered.
				APBeanUtil.copyProperties(paramAPMidasResponse, localAPPayResponseInfo);
			} catch (Exception localException) {
				localException.printStackTrace();
			}
			_serviceCallback.PayGameServiceCallBack(localAPPayResponseInfo);
		}
	}


}
