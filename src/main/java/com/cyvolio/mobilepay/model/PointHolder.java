/*
 * Namespace for Point3D, a mutable point with public integer coordinates.
 */
package com.cyvolio.mobilepay.model;

public class PointHolder {
	
	public static class Point3D {
		
		public int x, y, z;

		public Point3D(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}
}
