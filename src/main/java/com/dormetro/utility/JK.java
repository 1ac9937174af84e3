/*
 * Defines a flat table of public static String fields, each pairing a descriptive field name with
 * a short lowercase code of one or two letters, for example JK_UserID with "m". The class has no
 * methods and keeps no other state, so callers read the fields directly by name. Group comments
 * split the table by record type, and within most groups the codes are handed out in alphabetical
 * runs. Some runs jump to codes far from their neighbours, which breaks the pattern.
 */
package com.dormetro.utility;

/**
 * The fields are static but not final, so they are not compile-time constants. They cannot be used
 * as switch case labels. Any assignment to one of them changes the code that every later reader in
 * the process sees.
 */
public class JK {
    /**
     * Codes av through bf run in declaration order and wrap from az to ba: once the second letter
     * reaches z, the first letter advances. JK_Model (bn) and JK_HWDevice (ag) step outside that
     * run. A free code therefore has to be found by searching the whole class, not just the
     * neighbouring lines.
     */
    public static String JK_AppVersion = "av";
    public static String JK_AccessToken = "aw";
    public static String JK_DeviceToken = "ax";
    public static String JK_MobileCtyCode = "ay";
    public static String JK_MobileNumber = "az";
    public static String JK_DeviceHardwareUniqueID = "ba";
    public static String JK_VerifyToken = "bb";
    public static String JK_VerifyCode = "bc";
    public static String JK_Manufacturer = "bd";
    public static String JK_Hardware = "be";
    public static String JK_Brand = "bf";
    public static String JK_Model = "bn";
    public static String JK_HWDevice = "ag";
    /**
     * JK_Release through JK_DisplayName take hg to hj, and JK_IsRefreshList takes hl. These codes
     * sit in the same letter range as the later block that runs from ha upward.
     */
    public static String JK_Release = "hg";
    public static String JK_Sdk = "hh";
    public static String JK_PLMN = "hi";
    public static String JK_DisplayName = "hj";
    /**
     * ey and ez fill the gap just after JK_NumVisit (ex) in the organisation block further down.
     */
    public static String JK_SendRefID = "ey";
    public static String JK_Name = "ez";
    public static String JK_IsRefreshList = "hl";

    //======================Hdr common fields
    public static String JK_RowVersion = "w";
    /**
     * JK_QRCode takes co. That is why the long run from ci onward skips co and goes straight from
     * cn to cp. JK_QRCode1 and JK_QRCode2 have their own codes, fo and fp.
     */
    public static String JK_UserIdList = "fz";
    public static String JK_QRCode = "co";

    //ChatHdr
    public static String JK_ChatAccHdrID = "z";
    //ChatMsgHdr
    public static String JK_FromUserID = "a";
    /**
     * The chat message fields take single letters in declaration order from a to t, with f unused.
     * JK_UserID (m) sits between the message fields and the file size and token fields.
     */
    public static String JK_ToUserID = "b";
    public static String JK_FlowType = "c";
    public static String JK_MsgType = "d";
    public static String JK_OriginUserID = "e";
    public static String JK_TextMsg = "g";
    public static String JK_ImgWidth = "h";
    public static String JK_ImgHeight = "i";
    public static String JK_Duration = "j";
    public static String JK_BurnTime = "k";
    public static String JK_ChatMsgID = "l";
    public static String JK_UserID = "m";
    public static String JK_SvrCreateTime = "n";
    /**
     * The sizes (o to q) and tokens (r to t) each come as a TN, FS, CS triple. These are the same
     * three prefixes that JSONFile gives to the three file slots of each item.
     */
    public static String JK_TNFileSize = "o";
    public static String JK_FSFileSize = "p";
    public static String JK_CSFileSize = "q";
    public static String JK_TNFileToken = "r";
    public static String JK_FSFileToken = "s";
    public static String JK_CSFileToken = "t";

    //ChatMeHdr
    public static String JK_VRead = "u";
    /**
     * JK_DelUser (v), JK_DelUserID (ig) and JK_DeleteUserID (ne) are separate codes. The exact
     * name chosen decides which key is used.
     */
    public static String JK_DelUser = "v";

    //ContactHdr
    public static String JK_UserName = "x";
    public static String JK_PhoneNumber = "y";
    /**
     * The single letters end at z (JK_ChatAccHdrID), so the contact fields continue with
     * two-letter codes, starting at aa.
     */
    public static String JK_ChatAccType = "aa";
    public static String JK_Notice = "ab";
    public static String JK_ListOfUser = "ac";
    public static String JK_ParentChatAccHdrID = "ad";
    public static String JK_PrivateAlias = "ae";
    public static String JK_PrivateCode = "af";
    /**
     * JK_PostChatAccHdrID takes au, which sits between JK_ChatAccHdrIDList (at) and JK_AppVersion
     * (av) rather than next to the contact fields.
     */
    public static String JK_PostChatAccHdrID = "au";
    public static String JK_Reset ="af";
    //ChatAccHdrMax;
    public static String JK_ChatAccHdrMaxRowVersion = "ai";
    //ChatAccDtlMax
    public static String JK_ChatAccDtlMaxRowVersion = "ak";
    //BlockChatAccDtl
    public static String JK_BlockChatAccDtlID = "ao";
    /**
     * JK_Level (aq) is distinct from JK_OrgLevel (ef), JK_GrpLevel (em), JK_ChatDtlLevel (gs) and
     * JK_MsgLevel (kk).
     */
    public static String JK_Block = "ap";
    public static String JK_Level = "aq";
    public static String JK_ChatInviteCode = "ar";

    /**
     * JK_ChatAccDtlRowVer (as) and JK_ChatAccDtlRowVersion (ie) have near-identical names but
     * different codes. The same holds for JK_ChatAccDtlMaxRowVersion (ak).
     */
    public static String JK_ChatAccDtlRowVer = "as";
    public static String JK_ChatAccHdrIDList = "at";

    /**
     * These fields take bg to bv with gaps: bi, bq to bu and bz are not used here. bn is already
     * taken by JK_Model.
     */
    public static String JK_ForwardFromChatMsgID = "bg";
    public static String JK_ChatAccParentHdrID ="bh";
    public static String JK_ItemPerPage = "bj";
    public static String JK_ActionType = "bk";
    public static String JK_LocX = "bl";
    public static String JK_LocY = "bm";
    public static String JK_DeleteAll = "bo";
    public static String JK_UserAccToken = "bp";
    public static String JK_FileToken = "bv";


    /**
     * Each Max...RowVersion and Max...DeleteRowVersion name has its own code in the range bw to
     * ch. The codes follow declaration order, not the order of the names.
     */
    public static String JK_OrgMaxRowVersion = "bw";
    public static String JK_InviteMaxDeleteRowVersion = "bx";
    public static String JK_OrgGpMaxRowVersion = "by";
    public static String JK_OrgIdList = "cb";
    public static String JK_OrgGpMaxDeleteRowVersion = "cc";
    public static String JK_ChatAccMeMaxRowVersion = "cd";
    public static String JK_ChatMsgMaxRowVersion = "ce";
    public static String JK_ChatAccDtlMaxDeleteRowVersion = "cf";
    public static String JK_InviteMaxRowVersion = "cg";
    public static String JK_GateMaxRowVersion = "ch";
    /**
     * From ci to ee the codes follow declaration order one step at a time. The only gap is co,
     * held by JK_QRCode. The next code after ee is ef, and JK_OrgLevel already takes it further
     * down.
     */
    public static String JK_InvDtlID = "ci";
    public static String JK_OrgID = "cj";
    public static String JK_DeleteNotifyID = "ck";
    public static String JK_ClearAll = "cl";
    public static String JK_ContactList = "cm";
    public static String JK_PhoneList = "cn";
    public static String JK_CodeType = "cp";
    public static String JK_Code = "cq";
    public static String JK_TimeFrom = "cr";
    public static String JK_TimeTo = "cs";
    public static String JK_MaxGateHdrID = "ct";
    public static String JK_VisitorRefNum = "cu";
    public static String JK_Title = "cv";
    public static String JK_AccessType = "cw";
    public static String JK_InvitorID = "cx";
    public static String JK_VisitorID = "cy";
    public static String JK_VisitorPhoneNumber = "cz";
    public static String JK_VisitorName = "da";
    public static String JK_VisitorIC = "db";
    public static String JK_VisitorReachTime = "dc";
    public static String JK_VisitorTNFileToken = "dd";
    public static String JK_VisitorFSFileToken = "de";
    public static String JK_VisitorCSFileToken = "df";
    /**
     * Check-in and check-out fields form parallel sets (type, local time, guard, memo, X and Y
     * location) spread over dg to ds. The separate time fields JK_CheckInTime (fw),
     * JK_CheckOutTime (fx), JK_SvrCheckInTime (gk) and JK_SvrCheckOutTime (gl) each have their own
     * code.
     */
    public static String JK_CheckInType = "dg";
    public static String JK_LocalCheckInTime = "dh";
    public static String JK_CheckInGuardID = "di";
    public static String JK_CheckOutType = "dj";
    public static String JK_LocalCheckOutTime = "dk";
    public static String JK_CheckOutGuardID = "dl";
    public static String JK_CheckInMemo = "dm";
    public static String JK_CheckOutMemo = "dn";
    public static String JK_CheckInLocX = "do";
    public static String JK_CheckInLocY = "dp";
    public static String JK_IsFinish = "dq";
    public static String JK_CheckOutLocX = "dr";
    public static String JK_CheckOutLocY = "ds";
    public static String JK_InvDtlIdList = "dt";
    public static String JK_GateHdrID = "du";
    public static String JK_SearchVal = "dv";
    public static String JK_RefNum = "dw";
    public static String JK_ProfileQRCode = "dx";
    public static String JK_Memo = "dy";
    public static String JK_Keyword = "dz";
    public static String JK_TargetLocX = "ea";
    public static String JK_TargetLocY = "eb";
    public static String JK_CreateLocX = "ec";
    public static String JK_CreateLocY = "ed";
    public static String JK_ListOfGroup = "ee";




    //============================Official Account
    public static String JK_oahdrid = "nf";
    /**
     * The official account header codes run from ng to np, skipping nh and nk, which belong to
     * OAC1R1. JK_oahdrErrorURL takes oq.
     */
    public static String JK_oahdrURL = "ng";
    public static String JK_oahdrTitle = "ni";
    public static String JK_oahdrLastModify = "nj";
    public static String JK_ListOfOfficialAccount = "nl";
    public static String JK_oahdrURLAccessCode = "nm";
    public static String JK_oahdrMemo = "nn";
    public static String JK_Language = "no";
    public static String JK_EncryptValue = "np";
    public static String JK_oahdrErrorURL = "oq";

    /**
     * The OAC fields form a grid of 3 column numbers by 5 row numbers, named OAC{c}R{r}. Each cell
     * has Name, Type, Data and DataEx, which gives 60 codes. Codes go row by row: OAC1R2Name is
     * ns, OAC1R4Name is pa (the run jumps from nz to pa), and OAC2R1Name is pi. OAC1R1Name (nh)
     * and OAC1R1Type (nk) are mixed in with the header codes.
     */
    public static String JK_OAC1R1Name = "nh";
    public static String JK_OAC1R1Type = "nk";
    public static String JK_OAC1R1Data = "nq";
    public static String JK_OAC1R1DataEx = "nr";
    public static String JK_OAC1R2Name = "ns";
    public static String JK_OAC1R2Type = "nt";
    public static String JK_OAC1R2Data = "nu";
    public static String JK_OAC1R2DataEx = "nv";
    public static String JK_OAC1R3Name = "nw";
    public static String JK_OAC1R3Type = "nx";
    public static String JK_OAC1R3Data = "ny";
    public static String JK_OAC1R3DataEx = "nz";
    public static String JK_OAC1R4Name = "pa";
    public static String JK_OAC1R4Type = "pb";
    public static String JK_OAC1R4Data = "pc";
    public static String JK_OAC1R4DataEx = "pd";
    public static String JK_OAC1R5Name = "pe";
    public static String JK_OAC1R5Type = "pf";
    public static String JK_OAC1R5Data = "pg";
    public static String JK_OAC1R5DataEx = "ph";
    public static String JK_OAC2R1Name = "pi";
    public static String JK_OAC2R1Type = "pj";
    public static String JK_OAC2R1Data = "pk";
    public static String JK_OAC2R1DataEx = "pl";
    public static String JK_OAC2R2Name = "pm";
    public static String JK_OAC2R2Type = "pn";
    public static String JK_OAC2R2Data = "po";
    public static String JK_OAC2R2DataEx = "pp";
    public static String JK_OAC2R3Name = "pq";
    public static String JK_OAC2R3Type = "pr";
    public static String JK_OAC2R3Data = "ps";
    public static String JK_OAC2R3DataEx = "pt";
    public static String JK_OAC2R4Name = "pu";
    public static String JK_OAC2R4Type = "pv";
    public static String JK_OAC2R4Data = "pw";
    public static String JK_OAC2R4DataEx = "px";
    public static String JK_OAC2R5Name = "py";
    public static String JK_OAC2R5Type = "pz";
    public static String JK_OAC2R5Data = "qa";
    public static String JK_OAC2R5DataEx = "qb";

    /**
     * The third column's rows run from qc to qv, four codes per row, in the same order as the
     * first two columns.
     */
    public static String JK_OAC3R1Name = "qc";
    public static String JK_OAC3R1Type = "qd";
    public static String JK_OAC3R1Data = "qe";
    public static String JK_OAC3R1DataEx = "qf";
    public static String JK_OAC3R2Name = "qg";
    public static String JK_OAC3R2Type = "qh";
    public static String JK_OAC3R2Data = "qi";
    public static String JK_OAC3R2DataEx = "qj";
    public static String JK_OAC3R3Name = "qk";
    public static String JK_OAC3R3Type = "ql";
    public static String JK_OAC3R3Data = "qm";
    public static String JK_OAC3R3DataEx = "qn";
    public static String JK_OAC3R4Name = "qo";
    public static String JK_OAC3R4Type = "qp";
    public static String JK_OAC3R4Data = "qq";
    public static String JK_OAC3R4DataEx = "qr";
    public static String JK_OAC3R5Name = "qs";
    public static String JK_OAC3R5Type = "qt";
    public static String JK_OAC3R5Data = "qu";
    public static String JK_OAC3R5DataEx = "qv";

    /**
     * The three column names take qw, qx and qy, right after the last grid code, qv.
     */
    public static String JK_OAC1Name = "qw";
    public static String JK_OAC2Name = "qx";
    public static String JK_OAC3Name = "qy";


    /**
     * The organisation and invite fields run ef to ej, then el to ex. ek is skipped.
     */
    public static String JK_OrgLevel = "ef";
    public static String JK_InviteMaxDay = "eg";
    public static String JK_InviteMaxDuration = "eh";
    public static String JK_InviteAppMaxDay = "ei";
    public static String JK_InviteAppMaxDuration = "ej";
    public static String JK_GrpID = "el";
    public static String JK_GrpLevel = "em";
    public static String JK_Address = "en";
    public static String JK_Office = "eo";
    public static String JK_CarPlateList = "ep";
    public static String JK_MinRowVersion = "eq";
    public static String JK_InvitorUser = "er";
    public static String JK_VisitorUser = "es";
    public static String JK_TargetStartDate = "et";
    public static String JK_TargetEndDate = "eu";
    public static String JK_TargetDate = "ev";
    public static String JK_DateType = "ew";
    public static String JK_NumVisit = "ex";
    /**
     * The run continues with fb to fd, then fi to fy. fz is JK_UserIdList, and ey and ez belong to
     * JK_SendRefID and JK_Name near the top.
     */
    public static String JK_SystemOrgStatus = "fb";
    public static String JK_ExpireTime = "fc";
    public static String JK_SystemPermission = "fd";
    public static String JK_DeleteTime = "fi";
    public static String JK_TotalDtl = "fj";
    public static String JK_Index = "fk";
    public static String JK_UserGrpDispName = "fl";
    /**
     * The car plate fields use four separate codes: JK_CarPlate (fm), JK_CarPlateList (ep),
     * JK_ListOfCarPlate (ip) and JK_ClearCarList (jz).
     */
    public static String JK_CarPlate= "fm";
    public static String JK_InvHdrID = "fn";
    public static String JK_QRCode1 = "fo";
    public static String JK_QRCode2 = "fp";
    public static String JK_SendTime = "fq";
    public static String JK_TargetStartTime = "fr";
    public static String JK_TargetEndTime = "fs";
    public static String JK_TargetTime = "ft";
    /**
     * JK_VisitorPhoneNum (fu), JK_VisitorFullPhoneNum (fv) and JK_VisitorPhoneNumber (cz) are
     * three separate codes.
     */
    public static String JK_VisitorPhoneNum = "fu";
    public static String JK_VisitorFullPhoneNum = "fv";
    public static String JK_CheckInTime = "fw";
    public static String JK_CheckOutTime = "fx";
    public static String JK_RecvTime = "fy";

    public static String JK_CountryPhoneCode = "ga";
    /**
     * Face tokens (gb to gd), invitor tokens (go to gq) and visitor tokens (dd to df) each follow
     * the same TN, FS, CS order as the chat message tokens r to t.
     */
    public static String JK_FaceTNFileToken = "gb";
    public static String JK_FaceFSFileToken = "gc";
    public static String JK_FaceCSFileToken = "gd";
    public static String JK_IsAdmin = "ge";
    public static String JK_IsDebug = "gf";
    public static String JK_DeviceID = "gg";
    public static String JK_LastAccess = "gh";
    public static String JK_DeviceOnline = "gi";
    public static String JK_SvrTime = "gj";
    public static String JK_SvrCheckInTime = "gk";
    public static String JK_SvrCheckOutTime = "gl";
    public static String JK_Type = "gm";
    public static String JK_InvitorName = "gn";
    public static String JK_InvitorTNFileToken = "go";
    public static String JK_InvitorFSFileToken = "gp";
    public static String JK_InvitorCSFileToken = "gq";
    public static String JK_ChatAccDtlID = "gr";
    public static String JK_ChatDtlLevel = "gs";
    public static String JK_ReadTime = "gt";
    public static String JK_BlockUserID = "gu";
    public static String JK_ReadOnly = "gv";
    public static String JK_ChatAccHdrParentID = "gw";
    public static String JK_ChatAccHdrName = "gx";
    public static String JK_SystemRowStatus = "gy";
    public static String JK_OAID = "ha";
    public static String JK_Token = "hb";
    public static String JK_MsgClearMsgID = "hc";
    public static String JK_MuteNotify = "hd";
    public static String JK_PrivateNotifyAlias = "he";
    public static String JK_NotifySound = "hf";
    /**
     * JK_CountryName (hm), JK_CountryCode (ho), JK_ISOCode (hp), JK_CountryPhoneCode (ga) and
     * JK_MobileCtyCode (ay) are all separate codes. hn is not used.
     */
    public static String JK_CountryName = "hm";
    public static String JK_CountryCode = "ho";
    public static String JK_ISOCode = "hp";
    /**
     * From hs the codes run without a gap through hz, ia to iz, and ja to jz. Many of them are
     * ListOf... names, and each list name has its own code.
     */
    public static String JK_ListOfDevice = "hs";
    public static String JK_ReturnValue = "ht";
    public static String JK_ListOfHdr = "hu";
    public static String JK_ListOfDtl = "hv";
    public static String JK_ListOfChatMsg = "hw";
    public static String JK_ListOfChatMe = "hx";
    public static String JK_ModUser = "hy";
    public static String JK_ListOfMsg = "hz";
    public static String JK_ChatMsg = "ia";
    public static String JK_LoadEnd = "ib";
    public static String JK_UserRowVersion = "ic";
    public static String JK_ChatAccHdrRowVersion = "id";
    public static String JK_ChatAccDtlRowVersion = "ie";
    public static String JK_AllRead = "if";
    public static String JK_DelUserID = "ig";
    public static String JK_FileID = "ih";
    public static String JK_FileCount = "ii";
    public static String JK_ListOfChatHdr = "ij";
    public static String JK_ListOfChatDtl = "ik";
    public static String JK_ListOfChatMeHdr = "il";
    public static String JK_ChatMsgMaxLoad = "im";
    public static String JK_ListOfOrgHdr = "in";
    public static String JK_ListOfOrgDtl = "io";
    public static String JK_ListOfCarPlate = "ip";
    public static String JK_ListOfInvite = "iq";
    public static String JK_GateInfo = "ir";
    public static String JK_ListOfGateHdr = "is";
    public static String JK_ListOfGateInvitor = "it";
    public static String JK_ListOfGateImg = "iu";
    public static String JK_DataLimit = "iv";
    public static String JK_DataUsage = "iw";
    /**
     * JK_Header, JK_ID, JK_End, JK_Body and JK_Error take ix, iy, iz, ja and jb in sequence,
     * crossing from the i range into the j range.
     */
    public static String JK_Header = "ix";
    public static String JK_ID = "iy";
    public static String JK_End = "iz";
    public static String JK_Body = "ja";
    public static String JK_Error = "jb";
    public static String JK_IsMember = "jc";
    public static String JK_UserList = "jd";
    public static String JK_CheckInCount = "je";
    public static String JK_GateList = "jf";
    public static String JK_GateInvitorList = "jg";
    public static String JK_VisitorImageList = "jh";
    public static String JK_ListOfVerifyVisitor = "ji";
    public static String JK_ListOfVisitor = "jj";
    public static String JK_ListOfGate = "jk";
    public static String JK_ListOfInvitor = "jl";
    public static String JK_ListOfOrgInvite = "jm";
    public static String JK_Success = "jn";
    public static String JK_ListOfOrg = "jo";
    public static String JK_ListOfOrgGrpDel = "jp";
    public static String JK_OrgGrpID = "jq";
    public static String JK_OrgGrpDelRowVersion = "jr";
    public static String JK_FilePath = "js";
    public static String JK_InvList = "jt";
    public static String JK_ContactID = "ju";
    public static String JK_VisitorUserID = "jv";
    public static String JK_ListOfStopPoint = "jw";
    public static String JK_ChatAccHdrToken = "jx";
    public static String JK_ChatAccHdrTokenSample = "jy";
    public static String JK_ClearCarList = "jz";

    /**
     * The k range runs from ka to kn. JK_HdrID (kf) and JK_HdrID2 (kg) are separate codes.
     */
    public static String JK_ListChatAccHdrID = "ka";
    public static String JK_ListActionType = "kb";
    public static String JK_Query = "kc";
    public static String JK_DeviceType = "kd";
    public static String JK_ReportQuery = "ke";
    public static String JK_HdrID = "kf";
    public static String JK_HdrID2 = "kg";

    /**
     * JK_OldDeviceToken (ki) and JK_NewDeviceToken (kj) are distinct from JK_DeviceToken (ax), and
     * JK_DeviceActive (kh) from JK_DeviceOnline (gi).
     */
    public static String JK_DeviceActive = "kh";
    public static String JK_OldDeviceToken = "ki";
    public static String JK_NewDeviceToken = "kj";
    public static String JK_MsgLevel = "kk";
    public static String JK_PendingID = "kl";
    public static String JK_FSFileName = "km";
    public static String JK_CSFileName = "kn";
    public static String JK_InvitorVerifyTime = "me";
    public static String JK_FileName = "mf";
    public static String JK_CheckVerifyMemo = "mg";

    /**
     * The _Parent variants take na to nc, apart from their base names: JK_ChatAccDtlID (gr),
     * JK_ChatAccHdrRowVersion (id) and JK_ChatAccDtlRowVersion (ie).
     */
    public static String JK_ChatAccDtlID_Parent = "na";
    public static String JK_ChatAccHdrRowVersion_Parent = "nb";
    public static String JK_ChatAccDtlRowVersion_Parent = "nc";
    public static String JK_ChatAccMeHdrHideHdr = "nd";
    public static String JK_DeleteUserID = "ne";

    /**
     * JK_ChatGrpDispName takes os, next to oq. It is separate from JK_UserGrpDispName (fl) and
     * JK_DisplayName (hj).
     */
    public static String JK_ChatGrpDispName = "os";
}
