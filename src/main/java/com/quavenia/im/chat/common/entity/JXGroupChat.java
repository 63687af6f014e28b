/*
 * Group chat entity holding identifiers, subject, description, member counts, policy flags,
 * creation date, owner, and remark and nick names, each with a plain getter and setter. Two
 * constructors fill nearly every field, and setters fill the rest. Equality depends on jid, and
 * getCachedSize reports a size for a cache by adding string sizes to fixed amounts for primitives.
 * The public int constants name 0 and 1 choices and the direction values 1 and 2.
 */
package com.quavenia.im.chat.common.entity;

import com.quavenia.im.util.cache.CachedSizeUtil;
import com.quavenia.im.util.cache.CachedSize;
import com.quavenia.im.util.cache.CachedSizeException;

public class JXGroupChat implements CachedSize {

	/**
	 * id and groupId are separate strings, and neither one is used by equals; only jid is.
	 */
	private String id;
	public static final String TABLE_NAME = "group_chat";
	private String groupId;
	private String subject;
	private String description;
	/**
	 * maxCount and currentCount are independent; nothing here checks that currentCount stays
	 * within maxCount.
	 */
	private int maxCount;
	private int currentCount;
	private int policy;
	/**
	 * These four flags are stored as booleans, unlike the 0/1 int constants below, and nothing in
	 * this class converts between the two forms.
	 */
	private boolean isPublic;
	private boolean canInvite;
	private boolean canChangeSubject;
	private long createDate;
	private String owner;
	public static final int GROUP_IS_PUBLIC = 1;
	public static final int GROUP_IS_PRIVATE = 0;
	public static final int PUBLIC_GROUP_DONTAPPLY = 0;
	public static final int PUBLIC_GROUP_NEEDAPPLY = 1;
	public static final int GROUP_DIRECTION_JOIN = 1;
	public static final int GROUP_DIRECTION_CRREATE = 2;
	public static final int GROUP_CANNOT_INVITE = 0;
	public static final int GROUP_CAN_INVITE = 1;
	public static final int GROUP_CANNOT_CHANGE_SUBJECT = 0;
	public static final int GROUP_CAN_CHANGE_SUBJECT = 1;
	/**
	 * A plain int; GROUP_DIRECTION_JOIN (1) and GROUP_DIRECTION_CRREATE (2) are the named values,
	 * but the setter accepts any int.
	 */
	private int direction;
	private String jid;
	private String remarkName;
	private boolean ifNeedApply;
	
	
	/**
	 * No constructor takes nickName, so it stays null until setNickName is called.
	 */
	private String nickName;
	
	private static final long serialVersionUID = 1L;
	
	public JXGroupChat(){}
	
	/**
	 * Sets every field except nickName, with parameters in the same order as the field
	 * declarations. Several Strings and several booleans sit next to each other, so swapped
	 * arguments still compile.
	 */
	public JXGroupChat(String id,String groupId,String subject,String description,int maxCount,int currentCount,
			int policy,boolean isPublic,boolean canInvite,boolean canChangeSubject,
			long createDate,String owner,int direction,String jid,String remarkName,
			boolean ifNeedApply){
		this.id=id;
		this.groupId=groupId;
		this.subject=subject;
		this.description=description;
		this.maxCount=maxCount;
		this.currentCount=currentCount;
		this.policy=policy;
		this.isPublic=isPublic;
		this.canInvite=canInvite;
		this.canChangeSubject=canChangeSubject;
		this.createDate=createDate;
		this.owner=owner;
		this.direction=direction;
		this.jid=jid;
		this.remarkName=remarkName;
		this.ifNeedApply=ifNeedApply;
	}
	
	/**
	 * Same as the constructor above without currentCount, which stays 0. For example, a group
	 * built here with maxCount 200 reports getCurrentCount() as 0 until setCurrentCount is called.
	 */
	public JXGroupChat(String id,String groupId,String subject,String description,int maxCount,
			int policy,boolean isPublic,boolean canInvite,boolean canChangeSubject,
			long createDate,String owner,int direction,String jid,String remarkName,
			boolean ifNeedApply){
		this.id=id;
		this.groupId=groupId;
		this.subject=subject;
		this.description=description;
		this.maxCount=maxCount;
		this.policy=policy;
		this.isPublic=isPublic;
		this.canInvite=canInvite;
		this.canChangeSubject=canChangeSubject;
		this.createDate=createDate;
		this.owner=owner;
		this.direction=direction;
		this.jid=jid;
		this.remarkName=remarkName;
		this.ifNeedApply=ifNeedApply;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public int getPolicy() {
		return policy;
	}

	public void setPolicy(int policy) {
		this.policy = policy;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public boolean isCanInvite() {
		return canInvite;
	}

	public void setCanInvite(boolean canInvite) {
		this.canInvite = canInvite;
	}

	public boolean isCanChangeSubject() {
		return canChangeSubject;
	}

	public void setCanChangeSubject(boolean canChangeSubject) {
		this.canChangeSubject = canChangeSubject;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}
	
	public String getRemarkName() {
		return remarkName;
	}

	public void setRemarkName(String remarkName) {
		this.remarkName = remarkName;
	}
	
	public boolean isIfNeedApply() {
		return ifNeedApply;
	}

	public void setIfNeedApply(boolean ifNeedApply) {
		this.ifNeedApply = ifNeedApply;
	}
	
	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	public int getCurrentCount() {
		return currentCount;
	}

	public void setCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}


	/**
	 * Prints every instance field and ends with nickName, which shows null for objects built by
	 * either constructor unless setNickName has run.
	 */
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer();
		sb.append("JXGroupChat").append(" [");
		sb.append("id=").append(this.id).append(", ");
		sb.append("groupId=").append(this.groupId).append(", ");
		sb.append("subject=").append(this.subject).append(", ");
		sb.append("description=").append(this.description).append(", ");
		sb.append("maxCount=").append(this.maxCount).append(", ");
		sb.append("currentCount=").append(this.currentCount).append(", ");
		sb.append("policy=").append(this.policy).append(", ");
		sb.append("isPublic=").append(this.isPublic).append(", ");
		sb.append("canInvite=").append(this.canInvite).append(", ");
		sb.append("canChangeSubject=").append(this.canChangeSubject).append(", ");
		sb.append("createDate=").append(this.createDate).append(", ");
		sb.append("owner=").append(this.owner).append(", ");
		sb.append("direction=").append(this.direction).append(", ");
		sb.append("jid=").append(this.jid).append(", ");
		sb.append("remarkName=").append(this.remarkName).append(", ");
		sb.append("ifNeedApply=").append(this.ifNeedApply).append(", ");
		sb.append("nickName=").append(this.nickName);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Two group chats with the same non-null jid are equal even if id, groupId or any other field
	 * differs; with a null jid this falls back to identity.
	 */
	@Override
    public boolean equals(Object obj) {
        if(obj instanceof JXGroupChat){
        	JXGroupChat groupchat = (JXGroupChat)obj;
            if(jid != null){
                return jid.equals(groupchat.jid);
            }
        }
        return super.equals(obj);
	}
	@Override
	public int getCachedSize() throws CachedSizeException {
		// The string fields go through CachedSizeUtil.sizeOf and the primitives add fixed amounts: 16 + 4 + 8 = 28
		// whatever their values. groupId and the int constants are not among the summed fields.
		int size = 0;
		
		// sizeOf may throw CachedSizeException, and nothing here catches it, so the first failure
		// ends the sum and reaches the caller.
		size += CachedSizeUtil.sizeOf(this.id);
		
		size += CachedSizeUtil.sizeOf(this.jid);
		
		size += CachedSizeUtil.sizeOf(this.subject);
		
		size += CachedSizeUtil.sizeOf(this.description);
		
		size += 4 * 4;
		
		size += 4;
		
		size += 8;
		
		size += CachedSizeUtil.sizeOf(this.owner);
		
		size += CachedSizeUtil.sizeOf(this.remarkName);
		size += CachedSizeUtil.sizeOf(this.nickName);
		return size;
	}

}
