/*
 * Stand-in for the maker's exception library (outside code): exception infos of DTO handling.
 */
package com.lanbelor.exception.info;

import com.lanbelor.translog.log.obj.STLLevel;

public final class SExceptionInfoDTO {

	private SExceptionInfoDTO() {
	}

	public static final SExceptionInfo ErrorCreatingBaseFwDto = new SExceptionInfo(STLLevel.ERROR, "Error creating the base forward DTO", "DTO-CREATE-BASE-FW-DTO");
}
