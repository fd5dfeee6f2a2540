package com.velvalia.app02hd;

/**
 * Receives the IOCtrl replies of a P2PDev: type is the IOCtrl type, ctx the P2PDev, data a copy of
 * the payload (null for type 18, whose values P2PDev keeps itself).
 */
public interface IRecvIOCtrlListener {

	void onRecvIOCtrlData(int type, Object ctx, byte[] data);
}
