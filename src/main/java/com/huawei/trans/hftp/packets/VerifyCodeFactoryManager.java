/*
 * Keeps one process-wide registry from verify type to IVerifyCodeFactory, reached through a single
 * eagerly created instance. Callers register factories and then look them up either by enum or by
 * a raw verify-type value read from a packet head.
 */
package com.huawei.trans.hftp.packets;

import com.huawei.trans.hftp.constants.HFTPVerifyType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 消息编码.工厂管理器
 * 
 */
public class VerifyCodeFactoryManager {
	// 工厂管理器
	private static Map<HFTPVerifyType, IVerifyCodeFactory> verifyCodeFactoryMap = new HashMap<HFTPVerifyType, IVerifyCodeFactory>();

	private static VerifyCodeFactoryManager instance = new VerifyCodeFactoryManager();

	private VerifyCodeFactoryManager() {
	};

	public static VerifyCodeFactoryManager getInstance() {
		return instance;
	}

	/**
	 * Registering the same verify type again replaces the earlier factory.
	 */
	public void register(HFTPVerifyType verifyType, IVerifyCodeFactory verifyCodeFactory) {
		verifyCodeFactoryMap.put(verifyType, verifyCodeFactory);
	}

	public IVerifyCodeFactory getVerifyCodeFactory(HFTPVerifyType verifyType) {
		return verifyCodeFactoryMap.get(verifyType);
	}

	/**
	 * Scans the registered keys and returns the first whose isEqual accepts the raw value. It
	 * returns null when no registered type matches, as for an unregistered value.
	 */
	public IVerifyCodeFactory getVerifyCodeFactory(short verifyTypeValue) {
		Iterator<HFTPVerifyType> iter = verifyCodeFactoryMap.keySet().iterator();
		while (iter.hasNext()) {
			HFTPVerifyType verifyType = iter.next();
			if(verifyType.isEqual(verifyTypeValue)){
				return verifyCodeFactoryMap.get(verifyType);
			}
		}
		return null;
	}

	
}
