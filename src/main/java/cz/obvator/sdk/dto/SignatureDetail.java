/*
 * Groups what belongs to one signature: a data package string, a drawn image, a SignData value,
 * its SignatureDesign settings and an optional id.
 */
package cz.obvator.sdk.dto;

import java.awt.image.BufferedImage;

public class SignatureDetail implements Cloneable{
	String dataPackage;
	BufferedImage sigImg;
	SignData sf;
	SignatureDesign sd;
	Integer sigid;
	
	/**
	 * Copies field references only. A clone shares the same BufferedImage, SignData and
	 * SignatureDesign objects with its source, so changing one of those objects shows through
	 * both.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getDataPackage() {
		return dataPackage;
	}
	public void setDataPackage(String dataPackage) {
		this.dataPackage = dataPackage;
	}
	public BufferedImage getSigImg() {
		return sigImg;
	}
	public void setSigImg(BufferedImage sigImg) {
		this.sigImg = sigImg;
	}
	public SignData getSf() {
		return sf;
	}
	public void setSf(SignData sf) {
		this.sf = sf;
	}
	public SignatureDesign getSd() {
		return sd;
	}
	public void setSd(SignatureDesign sd) {
		this.sd = sd;
	}
	public Integer getSigid() {
		return sigid;
	}
	public void setSigid(Integer sigid) {
		this.sigid = sigid;
	}
	
}
