import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsAtTheIntro() throws Exception
	{
		Phone.start("memory");
		assertEquals("Sound?", Phone.text(43));
		System.out.println("err " + Phone.get(Phone.type("Main"), null, "err"));
		Phone.tap(Phone.FIRE);
		Phone.waitForState(1);
		Phone.tap(Phone.FIRE);
		Phone.frames(40);
		System.out.println("state " + Phone.screenInt("state") + " err " + Phone.get(Phone.type("Main"), null, "err") + " t " + Phone.screenInt("transitionSize"));
		Phone.waitForState(2);
		System.out.println("width " + Phone.screenInt("screenWidth") + " " + Phone.screenInt("screenHeight"));
	}
}
