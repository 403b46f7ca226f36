package com.tmed.dto.susi;

import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.tmed.dto.db.DtoConnect;

/** Commits the open transaction of a DtoConnect when the service transaction ends well, else rolls it back. */
public class DBCommitRollbackHandler {

	private final DtoConnect connect;

	public DBCommitRollbackHandler(DtoConnect connect) {
		this.connect = connect;
	}

	public void addCommitRollbackCallBack(SusiTransactionInstance trans) {
		trans.addCommitRollbackCallBack(commit -> {
			if (commit)
				connect.commit();
			else
				connect.rollback();
		});
	}
}
