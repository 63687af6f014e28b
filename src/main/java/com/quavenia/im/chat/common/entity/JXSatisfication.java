/*
 * Holds a hint, a thanks message, an int type, a list of Options and two show flags. Option is the
 * only Parcelable part, and it orders itself by its int value, so sorting the options list
 * arranges them by ascending value.
 */
package com.quavenia.im.chat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class JXSatisfication{
  
	private String hint;
	private String thanksMsg;
	private int satisficationType;
	private List<Option> options;
	/**
	 * Both flags start true, so a new instance shows the hint and the thanks message until a
	 * setter turns them off; isShowThanksMeg and setShowThanksMeg read and write isShowThanksMsg.
	 */
	private boolean isShowHint=true;
	private boolean isShowThanksMsg=true;
	
	
	public JXSatisfication() {
		
	}
	public String getHint() {
		return hint;
	}
	public void setHint(String hint) {
		this.hint = hint;
	}
	public String getThanksMsg() {
		return thanksMsg;
	}
	public void setThanksMsg(String thanksMsg) {
		this.thanksMsg = thanksMsg;
	}
	public List<Option> getOptions() {
		return options;
	}
	public void setOptions(List<Option> options) {
		this.options = options;
	}
	public int getSatisficationType() {
		return satisficationType;
	}
	public void setSatisficationType(int satisficationType) {
		this.satisficationType = satisficationType;
	}
	public boolean isShowHint() {
		return isShowHint;
	}
	public void setShowHint(boolean isShowHint) {
		this.isShowHint = isShowHint;
	}
	public boolean isShowThanksMeg() {
		return isShowThanksMsg;
	}
	public void setShowThanksMeg(boolean isShowThanksMsg) {
		this.isShowThanksMsg = isShowThanksMsg;
	}
	public static class Option implements Parcelable,Comparable<Option>{	
		private int value;
		private String text;
		
		
		public Option() {
			
		}
		
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}
		
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}		
		@Override
		public int describeContents() {
			return 0;
		}
		/**
		 * Writes value and then text; readFromParcel must read them in this same order.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(this.value);
			dest.writeString(this.text);
		}
		
		public void readFromParcel(Parcel in){
			this.value = in.readInt();
			this.text = in.readString();
		}
		
		public Option(Parcel in){
			this.readFromParcel(in);
		}
		
		/**
		 * Rebuilds an Option from a parcel through the Option(Parcel) constructor.
		 */
		public static final Parcelable.Creator<Option> CREATOR = new Creator<Option>() {
			
			@Override
			public Option[] newArray(int size) {
				return new Option[size];
			}
			
			@Override
			public Option createFromParcel(Parcel in) {
				return new Option(in);
			}
		};
		
		/**
		 * The sign of the value difference sets the order: values 3 and 5 give -2, so 3 comes
		 * first; equal values give 0 whatever their text.
		 */
		@Override
		public int compareTo(Option another) {
			return this.value-another.value;
		}

		@Override
		public String toString() {
			StringBuffer sb=new StringBuffer();
			sb.append("Option").append(" [");
			sb.append("value=").append(this.value).append(", ");
			sb.append("text=").append(this.text);
			sb.append("]");
			return sb.toString();
		}

	};
	
	/**
	 * Options print through List.toString and each Option's toString; the two show flags are left
	 * out.
	 */
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer();
		sb.append("Satisfication").append(" [");
		sb.append("hint=").append(this.hint).append(", ");
		sb.append("thanksMsg=").append(this.thanksMsg).append(", ");
		sb.append("satisficationType=").append(this.satisficationType).append(", ");
		sb.append("options=").append(this.options);
		sb.append("]");
		return sb.toString();
	}
	
	
   
}
