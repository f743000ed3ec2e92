package com.zenvono.game.tools;

import java.awt.MouseInfo;
import java.awt.event.MouseEvent;

public class MouseButtonTool 
{
	public static boolean isLeft(int button)
	{
		return button == MouseEvent.BUTTON1;
	}
	
	public static boolean isRight(int button)
	{
		// Button numbers follow the MouseEvent convention: 1 left, 2 middle, 3 right.
		if(button == MouseEvent.BUTTON3) return true;
		//if the middle button is not available, any non-left button counts as right
		if(MouseInfo.getNumberOfButtons() < 3 && button != MouseEvent.BUTTON1) return true;
		else return false;
	}
	
	public static boolean isMiddle(int button)
	{
		//if the middle button is available and the button value is 2
		if(MouseInfo.getNumberOfButtons() > 2 && button == MouseEvent.BUTTON2) return true;
		else return false;

	}
}
