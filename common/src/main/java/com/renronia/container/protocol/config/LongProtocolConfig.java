package com.renronia.container.protocol.config;

public class LongProtocolConfig extends ProtocolConfig {
	 private int action;
	 private int iODirection;
	 private int readThreads;//读线程组大小
	 private int writeThreads;//写线程组大小
	 private int connectCounts;
	 
	 public int getConnectCounts() {
		return connectCounts;
	 }
	 public void setConnectCounts(int connectCounts) {
		this.connectCounts = connectCounts;
	 }
	 /**
	  * @return the action
	  */
	 public int getAction() {
		return action;
	 }
	 /**
	  * @param action the action to set
	  */
	 public void setAction(int action) {
		this.action = action;
	 }
	 /**
	  * @return the iODirection
	  */
	 public int getIODirection() {
		return iODirection;
	 }
	 /**
	  * @param direction the iODirection to set
	  */
	 public void setIODirection(int direction) {
		iODirection = direction;
	 }
	 /**
	  * @return the readThreads
	  */
	 public int getReadThreads() {
		return readThreads;
	 }
	 /**
	  * @param readThreads the readThreads to set
	  */
	 public void setReadThreads(int readThreads) {
		this.readThreads = readThreads;
	 }
	 /**
	  * @return the writeThreads
	  */
	 public int getWriteThreads() {
		return writeThreads;
	 }
	 /**
	  * @param writeThreads the writeThreads to set
	  */
	 public void setWriteThreads(int writeThreads) {
		this.writeThreads = writeThreads;
	 }

}
