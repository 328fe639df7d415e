/*
 * Models a named timer sequence as a tree: the interval holds elements, and each element holds an
 * ordered list of named lengths. Both the interval and each element repeat a set number of times,
 * with -1 meaning endlessly. getNextIntervalLength steps one item at a time, each element keeping
 * its own item and repeat cursor, and restart rewinds all cursors. getPacked and the string
 * constructors convert the whole tree to and from one string, nested by the '#', '&' and '@'
 * delimiters.
 */
package com.alnenex.common;

import java.util.ArrayList;
import java.util.List;

public class TimeInterval extends TimeIntervalRepeatTimes {
	/**
	 * Names are stripped of anything that is not a word character or whitespace, in any script. This
	 * keeps the "#", "&" and "@" delimiters out of them.
	 */
	private final String REPLACE_MASK = "(?U)[^\\w\\s]";
	private List<IntervalElement> interval;
	@SuppressWarnings("FieldCanBeLocal")
	private final String DELIMITER="#";
	private int currentRepeat, currentItem;
	private String intervalName="", currentIntervalName="";
	private int currentIntervalLength;

	public String getPacked(){
		boolean elementsAdded=false;
		String retInterval="";
		if (interval==null || interval.size()==0) return retInterval;

		// The packed form is name#repeat#element..., where each element is repeat&item... and each
		// item is name@length, for example "Run#2#1&Fast@30&Slow@60".
		retInterval=intervalName+DELIMITER+String.valueOf(getRepeatTimes());

		for (IntervalElement element: interval) {
			String elementPacked=element.getPacked();
			if (elementPacked!=null && !elementPacked.isEmpty()){
				retInterval+=DELIMITER+elementPacked;elementsAdded=true;
			}
		}

		if (!elementsAdded) retInterval="";
		return retInterval;
	}

	public TimeInterval(String intervalPacked){
		String[] intervalParts=intervalPacked.split(DELIMITER);
		if (intervalParts.length==0 && !intervalPacked.isEmpty()) intervalParts=new String[]{intervalPacked};
		// With fewer than three parts, interval stays null, so the object yields only -1 lengths
		// and packs to an empty string.
		if (intervalParts.length>=3){
			// Names parsed here are kept as they are, without applying REPLACE_MASK.
			intervalName=intervalParts[0]; setRepeatTimes(Integer.parseInt(intervalParts[1]));
			interval= new ArrayList<>();
			for (int ind=2; ind<intervalParts.length; ind++){
				interval.add(new IntervalElement(intervalParts[ind]));
			}
		}
		restart();
	}
	
	public TimeInterval(String name, int repeat){
		interval= new ArrayList<>();
		// The new interval starts with one empty element that repeats repeat times. Its own repeat
		// count stays 0, so it plays through once.
		intervalName=name.replaceAll(REPLACE_MASK, ""); addNewElement(repeat);
		restart();
	}
	
	public TimeInterval(List<IntervalElement> interval, String intervalName) {
		this.interval = new ArrayList<>(interval);
		this.intervalName=intervalName.replaceAll(REPLACE_MASK, "");
		restart();
	}
	
	public int getNextIntervalLength(){
		int nextInterval = -1;
		if (interval!=null && interval.size()>0){
			IntervalElementItem nextItem = interval.get(currentItem).getNextElementItem();
			if (nextItem==null){
				while (nextItem == null && currentItem + 1 < interval.size()) {
					currentItem++;
					nextItem = interval.get(currentItem).getNextElementItem();
				}
			}

			// Every element is exhausted here; if another pass of the interval remains, all
			// cursors rewind. With repeat 2 and one element of A(30) and B(60) played once,
			// successive calls return 30, 60, 30, 60 and then -1 from then on.
			if (nextItem==null && currentItem + 1>=interval.size() && (currentRepeat<getRepeatTimes() || getRepeatTimes()==-1)){
				//попались к концу, но продолжаем repeat times
				int storeCurrentRepeat=currentRepeat;
				// restart sets currentRepeat back to 1, so the count is saved around the call.
				restart();
				currentRepeat=storeCurrentRepeat+1;
				nextItem = interval.get(currentItem).getNextElementItem();
			}

			currentIntervalName="";
			if (nextItem != null) {
				nextInterval=nextItem.getItemLength();
				currentIntervalName=nextItem.getItemName();
			}
		}
		currentIntervalLength=nextInterval;
		return nextInterval;
	}

	public String getCurrentIntervalName(){
		return currentIntervalName;
	}

	public int getCurrentIntervalLength() {
		return currentIntervalLength;
	}

	public class IntervalElement extends TimeIntervalRepeatTimes {
		private List<IntervalElementItem> element;
		@SuppressWarnings("FieldCanBeLocal")
		private final String DELIMITER="&";
		private int currentItem, currentRepeat;
		
		public IntervalElement(List<IntervalElementItem> intervalElement, int repeatTimes) {
			element = new ArrayList<>(intervalElement);
			setRepeatTimes(repeatTimes); restart();
		}

		public IntervalElement(String packedElements){
			String[] elementParts=packedElements.split(DELIMITER);
			if (elementParts.length>=2){
				setRepeatTimes(Integer.parseInt(elementParts[0]));
				element = new ArrayList<>();
				for (int ind=1; ind<elementParts.length; ind++){
					element.add(new IntervalElementItem(elementParts[ind]));
				}
				restart();
			}
		}

		public IntervalElementItem getNextElementItem() {
			IntervalElementItem nextItem = null;
			// Past the last item with repeats left, the cursor wraps to the first item. With
			// repeatTimes 2, the items are returned twice and then null.
			if (currentItem >= element.size() && (currentRepeat<getRepeatTimes() || getRepeatTimes()==-1)) {
				// регулируем к какому элементу обратиться
				currentItem = 0; currentRepeat += 1;
			}
			if (currentItem < element.size()) {
				nextItem = element.get(currentItem);
				currentItem += 1;
			}
			
			return nextItem;
		}

		public List<IntervalElementItem> getElement() {
			return element;
		}

		public IntervalElementItem addNewItem(){
			IntervalElementItem newItem=new IntervalElementItem("", 0);
			element.add(newItem); return newItem;
		}

		public IntervalElementItem duplicateItem(IntervalElementItem item){
			IntervalElementItem newItem=new IntervalElementItem(item);
			element.add(newItem); return newItem;
		}

		/**
		 * Uses the cursor as it stands: after restart it points at the first item, and after each
		 * getNextElementItem call it points at the item after the one returned.
		 */
		public IntervalElementItem getCurrentItem(){
			return element.get(currentItem);
		}

		public String getPacked(){
			boolean itemsAdded=false;
			String retElement="";
			if (element.size()<=0) return retElement;

			retElement=String.valueOf(getRepeatTimes());
			for (IntervalElementItem item: element) {
				String itemPacked=item.getPacked();
				if (itemPacked!=null && !itemPacked.isEmpty()) {
					retElement+=DELIMITER+itemPacked; itemsAdded=true;
				}
			}

			if (!itemsAdded) retElement="";
			return retElement;
		}

		public void restart(){
			currentRepeat=1; currentItem=0;
		}
	}
	
	/**
	 * These are inner, non-static classes that use the enclosing TimeInterval's REPLACE_MASK, so
	 * instances are created through a TimeInterval.
	 */
	public class IntervalElementItem {
		private String itemName;
		private int itemLength;
		@SuppressWarnings("FieldCanBeLocal")
		private final String DELIMITER="@";
		
		public IntervalElementItem(String name, int length) {
			itemName = name.replaceAll(REPLACE_MASK, "");
			itemLength = length;
		}

		public IntervalElementItem(String packedItem) {
			String[] itemParts=packedItem.split(DELIMITER);
			// Any other part count leaves the name null and the length 0.
			if (itemParts.length==2){
				itemName=itemParts[0]; itemLength=Integer.parseInt(itemParts[1]);
			}
		}

		public IntervalElementItem(IntervalElementItem source){
			itemName = source.getItemName();
			itemLength = source.getItemLength();			
		}

		public String getPacked(){
			return itemName+DELIMITER+String.valueOf(itemLength);
		}

		public int getItemLength() {
			return itemLength;
		}
		
		public String getItemName() {
			return itemName;
		}

		public void setItemName(String itemName) {
			this.itemName = itemName.replaceAll(REPLACE_MASK, "");
		}
		
		public void setItemLength(int itemLength) {
			this.itemLength = itemLength;
		}
	}
	
	public List<IntervalElement> getInterval() {
		return interval;
	}
	
	public void addNewElement(int repeatTimes){
		interval.add(new IntervalElement(new ArrayList<IntervalElementItem>(), repeatTimes));
	}

	public String getIntervalName(){
		return intervalName;
	}

	public void setIntervalName(String intervalName){
		this.intervalName=intervalName.replaceAll(REPLACE_MASK, "");
	}

	/**
	 * Rewinds the interval and every element to their first item and first pass, and resets the
	 * current name and length to "" and -1.
	 */
	public void restart(){
		currentItem=0; currentRepeat=1;
		currentIntervalName=""; currentIntervalLength=-1;
		if (interval!=null){
			for (IntervalElement element: interval) {
				element.restart();
			}
		}
	}
}
