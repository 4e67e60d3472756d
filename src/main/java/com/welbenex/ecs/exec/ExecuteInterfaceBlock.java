/*
 * Lays out a fixed 2131-byte block as named fields over one memory area and exposes each field
 * object through a getter and a setter. The constructor first builds every field object, then
 * declares each one at its place in _memory, passing each field the enclosing dfheiblk and the
 * field after it, so the calls link the fields in offset order from eibtime to dibdborg. dfheiblk
 * is declared last, over the whole area, and is given eibtime as its start. eibtime and eibdate
 * are the only fields given an initial value, taken from the Intrinsic calls when the block is
 * built.
 */
package com.welbenex.ecs.exec;

public class ExecuteInterfaceBlock {
	private PackedDecimalI eibtime;
	private PackedDecimalI eibdate;
	private Variable eibtrnid;
	private PackedDecimalI eibtaskn;
	private Variable eibtrmid;
	private Binary dfheigdi;
	private Binary eibcposn;
	private Binary eibcalen;
	private Variable eibaid;
	private Variable eibfn;
	private Variable eibrcode;
	private Variable eibds;
	private Variable eibreqid;
	private Variable eibrsrce;
	private Variable eibsync;
	private Variable eibfree;
	private Variable eibrecv;
	private Variable eibfil01;
	private Variable eibatt;
	private Variable eibeoc;
	private Variable eibfmh;
	private Variable eibcompl;
	private Variable eibsig;
	private Variable eibconf;
	private Variable eiberr;
	private Variable eiberrcd;
	private Variable eibsynrb;
	private Variable eibnodat;
	private Binary eibresp;
	private Binary eibresp2;
	private Variable eibrldbk;
	private Variable eibsend;
	private Variable eiberrmsg;
	private Variable dibver;
	private Variable dibstat;
	private Variable dibsegm;
	private Variable dibseglv;
	private Binary dibkfbl;
	private Variable dibdbdnm;
	private Variable dibdborg;
	private Variable dfheiblk;
	
	/**
	 * Sized to cover the field layout exactly: the last field, dibdborg, starts at 2123 with
	 * length 8 and so ends at 2131. Each ExecuteInterfaceBlock gets its own area, which all of its
	 * fields share.
	 */
	private final Memory _memory = new UnbufferedMemory(2131, "eib.Lnk");
	
    public ExecuteInterfaceBlock() {
		// Every field object is built before any declare call, because each declare call receives
		// the next field and dfheiblk as arguments; interleaving the two steps would pass null for
		// fields not yet built.
		this.eibtime = new PackedDecimalI();
		this.eibdate = new PackedDecimalI();
		this.eibtrnid = new Variable();
		this.eibtaskn = new PackedDecimalI();
		this.eibtrmid = new Variable();
		this.dfheigdi = new Binary();
		this.eibcposn = new Binary();
		this.eibcalen = new Binary();
		this.eibaid = new Variable();
		this.eibfn = new Variable();
		this.eibrcode = new Variable();
		this.eibds = new Variable();
		this.eibreqid = new Variable();
		this.eibrsrce = new Variable();
		this.eibsync = new Variable();
		this.eibfree = new Variable();
		this.eibrecv = new Variable();
		this.eibfil01 = new Variable();
		this.eibatt = new Variable();
		this.eibeoc = new Variable();
		this.eibfmh = new Variable();
		this.eibcompl = new Variable();
		this.eibsig = new Variable();
		this.eibconf = new Variable();
		this.eiberr = new Variable();
		this.eiberrcd = new Variable();
		this.eibsynrb = new Variable();
		this.eibnodat = new Variable();
		this.eibresp = new Binary();
		this.eibresp2 = new Binary();
		this.eibrldbk = new Variable();
		this.eibsend = new Variable();
		this.eiberrmsg = new Variable();
		this.dibver = new Variable();
		this.dibstat = new Variable();
		this.dibsegm = new Variable();
		this.dibseglv = new Variable();
		this.dibkfbl = new Binary();
		this.dibdbdnm = new Variable();
		this.dibdborg = new Variable();
		this.dfheiblk = new Variable();
			
		// The second and third arguments place a field: each start is the previous start plus the
		// previous length, so the fields tile the area with no gaps or overlap. For example,
		// eibtime at 0 with length 4 puts eibdate at 4, and eibdate at 4 with length 4 puts
		// eibtrnid at 8. The Intrinsic calls run once, when this constructor runs, so the value is
		// what they return at construction, not at later reads.
		this.eibtime.declare(this._memory,0,4,"eibtime",7,Intrinsic.sr_current_julian_time(),dfheiblk,null,eibdate,71303168);
		this.eibdate.declare(this._memory,4,4,"eibdate",7,Intrinsic.sr_current_julian_date(),dfheiblk,null,eibtrnid,71303168);
		// Fields declared as plain Variable pass null for both the fifth and sixth arguments and 0
		// as the last, where the numeric field types pass values.
		this.eibtrnid.declare(this._memory,8,4,"eibtrnid",null,null,dfheiblk,null,eibtaskn,0);
		this.eibtaskn.declare(this._memory,12,4,"eibtaskn",7,null,dfheiblk,null,eibtrmid,71303168);
		this.eibtrmid.declare(this._memory,16,4,"eibtrmid",null,null,dfheiblk,null,dfheigdi,0);
		this.dfheigdi.declare(this._memory,20,2,"dfheigdi",4,null,dfheiblk,null,eibcposn,71303168);
		this.eibcposn.declare(this._memory,22,2,"eibcposn",4,null,dfheiblk,null,eibcalen,71303168);
		this.eibcalen.declare(this._memory,24,2,"eibcalen",4,null,dfheiblk,null,eibaid,71303168);
		this.eibaid.declare(this._memory,26,1,"eibaid",null,null,dfheiblk,null,eibfn,0);
		this.eibfn.declare(this._memory,27,2,"eibfn",null,null,dfheiblk,null,eibrcode,0);
		// eibrcode takes six bytes, 29 through 34, so eibds starts at 35.
		this.eibrcode.declare(this._memory,29,6,"eibrcode",null,null,dfheiblk,null,eibds,0);
		this.eibds.declare(this._memory,35,8,"eibds",null,null,dfheiblk,null,eibreqid,0);
		this.eibreqid.declare(this._memory,43,8,"eibreqid",null,null,dfheiblk,null,eibrsrce,0);
		this.eibrsrce.declare(this._memory,51,8,"eibrsrce",null,null,dfheiblk,null,eibsync,0);
		this.eibsync.declare(this._memory,59,1,"eibsync",null,null,dfheiblk,null,eibfree,0);
		this.eibfree.declare(this._memory,60,1,"eibfree",null,null,dfheiblk,null,eibrecv,0);
		this.eibrecv.declare(this._memory,61,1,"eibrecv",null,null,dfheiblk,null,eibfil01,0);
		this.eibfil01.declare(this._memory,62,1,"eibfil01",null,null,dfheiblk,null,eibatt,0);
		this.eibatt.declare(this._memory,63,1,"eibatt",null,null,dfheiblk,null,eibeoc,0);
		this.eibeoc.declare(this._memory,64,1,"eibeoc",null,null,dfheiblk,null,eibfmh,0);
		this.eibfmh.declare(this._memory,65,1,"eibfmh",null,null,dfheiblk,null,eibcompl,0);
		this.eibcompl.declare(this._memory,66,1,"eibcompl",null,null,dfheiblk,null,eibsig,0);
		this.eibsig.declare(this._memory,67,1,"eibsig",null,null,dfheiblk,null,eibconf,0);
		this.eibconf.declare(this._memory,68,1,"eibconf",null,null,dfheiblk,null,eiberr,0);
		this.eiberr.declare(this._memory,69,1,"eiberr",null,null,dfheiblk,null,eiberrcd,0);
		this.eiberrcd.declare(this._memory,70,4,"eiberrcd",null,null,dfheiblk,null,eibsynrb,0);
		this.eibsynrb.declare(this._memory,74,1,"eibsynrb",null,null,dfheiblk,null,eibnodat,0);
		this.eibnodat.declare(this._memory,75,1,"eibnodat",null,null,dfheiblk,null,eibresp,0);
		// eibresp and eibresp2 are four-byte Binary fields and pass 8 as the fifth argument, where
		// the two-byte Binary fields such as dfheigdi and dibkfbl pass 4.
		this.eibresp.declare(this._memory,76,4,"eibresp",8,null,dfheiblk,null,eibresp2,71303168);
		this.eibresp2.declare(this._memory,80,4,"eibresp2",8,null,dfheiblk,null,eibrldbk,71303168);
		this.eibrldbk.declare(this._memory,84,1,"eibrldbk",null,null,dfheiblk,null,eibsend,0);
		this.eibsend.declare(this._memory,85,1,"eibsend",null,null,dfheiblk,null,eiberrmsg,0);
		// eiberrmsg is by far the largest field, 2013 bytes from 86 through 2098, and it pushes
		// every later field to 2099 and beyond. Changing its length means shifting dibver through
		// dibdborg and changing the 2131 size of _memory and dfheiblk together.
		this.eiberrmsg.declare(this._memory,86,2013,"eiberrmsg",null,null,dfheiblk,null,dibver,0);
		this.dibver.declare(this._memory,2099,2,"dibver",null,null,dfheiblk,null,dibstat,0);
		this.dibstat.declare(this._memory,2101,2,"dibstat",null,null,dfheiblk,null,dibsegm,0);
		this.dibsegm.declare(this._memory,2103,8,"dibsegm",null,null,dfheiblk,null,dibseglv,0);
		this.dibseglv.declare(this._memory,2111,2,"dibseglv",null,null,dfheiblk,null,dibkfbl,0);
		this.dibkfbl.declare(this._memory,2113,2,"dibkfbl",4,null,dfheiblk,null,dibdbdnm,71303168);
		this.dibdbdnm.declare(this._memory,2115,8,"dibdbdnm",null,null,dfheiblk,null,dibdborg,0);
		// dibdborg is the last field, so it passes null where every other field names the field
		// that follows it, which ends the chain.
		this.dibdborg.declare(this._memory,2123,8,"dibdborg",null,null,dfheiblk,null,null,0);
		// dfheiblk covers the whole area, from 0 for 2131 bytes, and so overlaps every other
		// field. It passes null where the other fields pass dfheiblk, and it hands over eibtime,
		// the first field of the chain, in the eighth position. It is declared last even though
		// every earlier call already received it; this works because the object itself was built
		// above.
		this.dfheiblk.declare(this._memory,0,2131,"dfheiblk",null,null,null,eibtime,null,0);
	}

	public PackedDecimalI getEibtime() {
		return eibtime;
	}

	/**
	 * Setters only swap the reference held here and make no declare call. A replacement is
	 * therefore not placed in _memory by this class, and the neighbouring fields and dfheiblk stay
	 * declared with the object built in the constructor, not the new one.
	 */
	public void setEibtime(PackedDecimalI eibtime) {
		this.eibtime = eibtime;
	}

	public PackedDecimalI getEibdate() {
		return eibdate;
	}

	public void setEibdate(PackedDecimalI eibdate) {
		this.eibdate = eibdate;
	}

	public Variable getEibtrnid() {
		return eibtrnid;
	}

	public void setEibtrnid(Variable eibtrnid) {
		this.eibtrnid = eibtrnid;
	}

	public PackedDecimalI getEibtaskn() {
		return eibtaskn;
	}

	public void setEibtaskn(PackedDecimalI eibtaskn) {
		this.eibtaskn = eibtaskn;
	}

	public Variable getEibtrmid() {
		return eibtrmid;
	}

	public void setEibtrmid(Variable eibtrmid) {
		this.eibtrmid = eibtrmid;
	}

	public Binary getDfheigdi() {
		return dfheigdi;
	}

	public void setDfheigdi(Binary dfheigdi) {
		this.dfheigdi = dfheigdi;
	}

	public Binary getEibcposn() {
		return eibcposn;
	}

	public void setEibcposn(Binary eibcposn) {
		this.eibcposn = eibcposn;
	}

	public Binary getEibcalen() {
		return eibcalen;
	}

	public void setEibcalen(Binary eibcalen) {
		this.eibcalen = eibcalen;
	}

	public Variable getEibaid() {
		return eibaid;
	}

	public void setEibaid(Variable eibaid) {
		this.eibaid = eibaid;
	}

	public Variable getEibfn() {
		return eibfn;
	}

	public void setEibfn(Variable eibfn) {
		this.eibfn = eibfn;
	}

	public Variable getEibrcode() {
		return eibrcode;
	}

	public void setEibrcode(Variable eibrcode) {
		this.eibrcode = eibrcode;
	}

	public Variable getEibds() {
		return eibds;
	}

	public void setEibds(Variable eibds) {
		this.eibds = eibds;
	}

	public Variable getEibreqid() {
		return eibreqid;
	}

	public void setEibreqid(Variable eibreqid) {
		this.eibreqid = eibreqid;
	}

	public Variable getEibrsrce() {
		return eibrsrce;
	}

	public void setEibrsrce(Variable eibrsrce) {
		this.eibrsrce = eibrsrce;
	}

	public Variable getEibsync() {
		return eibsync;
	}

	public void setEibsync(Variable eibsync) {
		this.eibsync = eibsync;
	}

	public Variable getEibfree() {
		return eibfree;
	}

	public void setEibfree(Variable eibfree) {
		this.eibfree = eibfree;
	}

	public Variable getEibrecv() {
		return eibrecv;
	}

	public void setEibrecv(Variable eibrecv) {
		this.eibrecv = eibrecv;
	}

	public Variable getEibfil01() {
		return eibfil01;
	}

	public void setEibfil01(Variable eibfil01) {
		this.eibfil01 = eibfil01;
	}

	public Variable getEibatt() {
		return eibatt;
	}

	public void setEibatt(Variable eibatt) {
		this.eibatt = eibatt;
	}

	public Variable getEibeoc() {
		return eibeoc;
	}

	public void setEibeoc(Variable eibeoc) {
		this.eibeoc = eibeoc;
	}

	public Variable getEibfmh() {
		return eibfmh;
	}

	public void setEibfmh(Variable eibfmh) {
		this.eibfmh = eibfmh;
	}

	public Variable getEibcompl() {
		return eibcompl;
	}

	public void setEibcompl(Variable eibcompl) {
		this.eibcompl = eibcompl;
	}

	public Variable getEibsig() {
		return eibsig;
	}

	public void setEibsig(Variable eibsig) {
		this.eibsig = eibsig;
	}

	public Variable getEibconf() {
		return eibconf;
	}

	public void setEibconf(Variable eibconf) {
		this.eibconf = eibconf;
	}

	public Variable getEiberr() {
		return eiberr;
	}

	public void setEiberr(Variable eiberr) {
		this.eiberr = eiberr;
	}

	public Variable getEiberrcd() {
		return eiberrcd;
	}

	public void setEiberrcd(Variable eiberrcd) {
		this.eiberrcd = eiberrcd;
	}

	public Variable getEibsynrb() {
		return eibsynrb;
	}

	public void setEibsynrb(Variable eibsynrb) {
		this.eibsynrb = eibsynrb;
	}

	public Variable getEibnodat() {
		return eibnodat;
	}

	public void setEibnodat(Variable eibnodat) {
		this.eibnodat = eibnodat;
	}

	public Binary getEibresp() {
		return eibresp;
	}

	public void setEibresp(Binary eibresp) {
		this.eibresp = eibresp;
	}

	public Binary getEibresp2() {
		return eibresp2;
	}

	public void setEibresp2(Binary eibresp2) {
		this.eibresp2 = eibresp2;
	}

	public Variable getEibrldbk() {
		return eibrldbk;
	}

	public void setEibrldbk(Variable eibrldbk) {
		this.eibrldbk = eibrldbk;
	}

	public Variable getEibsend() {
		return eibsend;
	}

	public void setEibsend(Variable eibsend) {
		this.eibsend = eibsend;
	}

	public Variable getEiberrmsg() {
		return eiberrmsg;
	}

	public void setEiberrmsg(Variable eiberrmsg) {
		this.eiberrmsg = eiberrmsg;
	}

	public Variable getDibver() {
		return dibver;
	}

	public void setDibver(Variable dibver) {
		this.dibver = dibver;
	}

	public Variable getDibstat() {
		return dibstat;
	}

	public void setDibstat(Variable dibstat) {
		this.dibstat = dibstat;
	}

	public Variable getDibsegm() {
		return dibsegm;
	}

	public void setDibsegm(Variable dibsegm) {
		this.dibsegm = dibsegm;
	}

	public Variable getDibseglv() {
		return dibseglv;
	}

	public void setDibseglv(Variable dibseglv) {
		this.dibseglv = dibseglv;
	}

	public Binary getDibkfbl() {
		return dibkfbl;
	}

	public void setDibkfbl(Binary dibkfbl) {
		this.dibkfbl = dibkfbl;
	}

	public Variable getDibdbdnm() {
		return dibdbdnm;
	}

	public void setDibdbdnm(Variable dibdbdnm) {
		this.dibdbdnm = dibdbdnm;
	}

	public Variable getDibdborg() {
		return dibdborg;
	}

	public void setDibdborg(Variable dibdborg) {
		this.dibdborg = dibdborg;
	}

	public Variable getDfheiblk() {
		return dfheiblk;
	}

	/**
	 * Replacing dfheiblk leaves every declared field still tied to the enclosing object it was
	 * passed in the constructor.
	 */
	public void setDfheiblk(Variable dfheiblk) {
		this.dfheiblk = dfheiblk;
	}
}
