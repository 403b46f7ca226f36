/*
 * Stand-in for the maker's service framework ("susi"): a handler of a service's chain in the
 * configuration (element Handler, attribute class = its SusiHandlerExecutionCallBack). Once the
 * configuration is loaded, the callback is created and its classLoaded() is called.
 */
package com.lanbelor.susi.core.service.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.resource.SusiResourceImpl;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;

public class SusiHandler extends SusiResourceImpl {
	private static final long serialVersionUID = 1L;

	private transient SusiHandlerExecutionCallBack<?> callBack;

	@Override
	public void afterLoadCS() throws CodeSystemException {
		String className = getAttrVal("class");
		if (className == null) {
			throw new CodeSystemException("attribute 'class' missing in " + buildCfgHierarchyInfo());
		}
		try {
			callBack = (SusiHandlerExecutionCallBack<?>) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new CodeSystemException("unable to create handler " + className + " in " + buildCfgHierarchyInfo(), e);
		}
		callBack.handler(this);
		callBack.classLoaded();
	}

	public SusiHandlerExecutionCallBack<?> callBack() {
		return callBack;
	}
}
