package se.obvonia.android;

public class SoftCrashExpection extends Throwable {
	public SoftCrashExpection(String msg) {
		super(String.format("%s %s", "EXPECT", msg));
	}
}
