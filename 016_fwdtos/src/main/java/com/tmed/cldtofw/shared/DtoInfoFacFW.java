package com.tmed.cldtofw.shared;

import com.tmed.cldto.base.shared.DtoInfo;
import com.tmed.dto.forward.ForwardDto;

/** The DTO definitions of the forward layer; number 0 is the forward-queue entry (ForwardDto). */
public class DtoInfoFacFW {

	private static final DtoInfoFacFW INSTANCE = new DtoInfoFacFW();

	public static DtoInfoFacFW getInstance() {
		return INSTANCE;
	}

	public DtoInfo getDtoInfo(int dto) {
		if (dto != 0)
			throw new IllegalArgumentException("no forward DTO " + dto);
		return ForwardDto.DTO_INFO;
	}
}
