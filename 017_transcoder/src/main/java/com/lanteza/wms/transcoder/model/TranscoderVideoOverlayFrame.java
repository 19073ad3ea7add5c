package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();

	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	public int opacity = 100;
	
	public TranscoderVideoOverlayFrame()
	{
	}
	
	public TranscoderVideoOverlayFrame(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		this.imagePath = imagePath;
		this.opacity = opacity;
	}

	public TranscoderVideoOverlayFrame(int width, int height, byte[] bgraBytes)
	{
		videoFrame.setFourcc(1095911234L);
		videoFrame.setBytes(bgraBytes);
		videoFrame.setStride(width * 4);
		videoFrame.setFrameStartOffset(0);
		videoFrame.setWidth(width);
		videoFrame.setHeight(height);
		videoFrame.setDstWidth(width);
		videoFrame.setDstHeight(height);
	}
	
	public boolean isGood()
	{
		return videoFrame.isValid();
	}
	
	public void loadImage(IApplicationInstance appInstance)
	{
		try
		{
			if (!videoFrame.isValid() && imagePath != null)
			{
				String expandedImagePath = imagePath;
				if (expandedImagePath.indexOf("$") >= 0)
				{
					Map<String, String> variableMap = new HashMap<String, String>();
					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						variableMap.put(FileChunk.valueOf(37 * 43, "twt4lsjd~n6/0j&))<,2?b\u001b\u0006 #%"), vhost.getName());
						variableMap.put(Base64.insert("`kh(pg~pj\"zc|>r}}`pnc6ORtoi]pngkdLjkb", 435 / 134), vhost.getHomePath());
					}
					variableMap.put(FileChunk.valueOf(31 * 37, "830p(ovxb*rkt&jeexhv{>Pbcx|uvlpuu"), appInstance.getApplication().getName());
					if (this != null)
						variableMap.put(Base64.insert("&)*f>%<6,`8=\"|0;;\"2 -t\u001a,-26# 6*++\u000f);=+%/(", 13 * 25), appInstance.getName());
					expandedImagePath = SystemUtils.expandEnvironmentVariables(expandedImagePath, variableMap);
				}

				File inputFile = new File(expandedImagePath);
				if (!inputFile.exists())
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(50 + 100, "Beywixsy{mVhffkJpbzekrJ\u007fobu?~|uq_zy~\u007f@") + appInstance.getContextStr() + FileChunk.valueOf(29 - 33, "\u0001g~\u0010vdpoe|&nehmn,ca{0w}fzq,7") + expandedImagePath);
				else
				{
					BufferedImage bi = ImageIO.read(inputFile);
					if (bi == null)
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.valueOf(25 - 8, "E`rzfux||hMuy{pOwgqhd\u007fAzhgn\"aantX\u007frspM") + appInstance.getContextStr() + Base64.insert("W1,Bxjb}sj4|{v\u007f|:xshr{ omw$gc'dfkoii4/", -19 + 29) + expandedImagePath);
					else
					{
						int imgWidth = bi.getWidth();
						int imgHeight = bi.getHeight();
						byte[] frameBytes = new byte[(imgWidth * imgHeight) * 4];
						int out = 0;
						for (int row = 0; row < imgHeight; row++)
						{
							for (int col = 0; col < imgWidth; col++)
							{
								int rgb = bi.getRGB(col, row);
								frameBytes[(out * 4) + 0] = (byte) (rgb & 0x000000FF);// b
								frameBytes[(out * 4) + 1] = (byte) ((rgb >> 8) & 0x000000FF);// g
								frameBytes[(out * 4) + 2] = (byte) ((rgb >> 16) & 0x000000FF);// r
								int alpha = ((rgb >> 24) & 0x000000FF);
								if (opacity < 100)
									alpha = (alpha * opacity) / 100;
								frameBytes[(out * 4) + 3] = (byte) alpha;
								out++;
							}
						}

						if (videoFrame.getDstWidth() <= 0)
							videoFrame.setDstWidth(imgWidth);
						if (videoFrame.getDstHeight() <= 0)
							videoFrame.setDstHeight(imgHeight);
						
						videoFrame.setFourcc(1095911234L);
						videoFrame.setBytes(frameBytes);
						videoFrame.setStride(imgWidth * 4);
						videoFrame.setFrameStartOffset(0);
						videoFrame.setWidth(imgWidth);
						videoFrame.setHeight(imgHeight);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("Wvdhtkfnn~[gku~]eqgzva_hzqx0so`fJidab2)", 400 / 101) + e.toString());
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}

	public int getIndex()
	{
		return index;
	}
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public String getImagePath()
	{
		return imagePath;
	}
	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}
	
	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}
	
	public int getDstX()
	{
		return videoFrame.getDstX();
	}

	public void setDstX(int dstX)
	{
		videoFrame.setDstX(dstX);
	}

	public int getDstY()
	{
		return videoFrame.getDstY();
	}
	public void setDstY(int dstY)
	{
		videoFrame.setDstY(dstY);
	}
	public int getDstWidth()
	{
		return videoFrame.getDstWidth();
	}
	public void setDstWidth(int dstWidth)
	{
		videoFrame.setDstWidth(dstWidth);
	}
	public int getDstHeight()
	{
		return videoFrame.getDstHeight();
	}
	public void setDstHeight(int dstHeight)
	{
		videoFrame.setDstHeight(dstHeight);
	}
	public int getDstAlign()
	{
		return videoFrame.getDstAlign();
	}
	public void setDstAlign(int dstAlign)
	{
		videoFrame.setDstAlign(dstAlign);
	}
}
