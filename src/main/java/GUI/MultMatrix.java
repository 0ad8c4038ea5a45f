/*
 * Builds a matrix partway between two others, using only their scale and translation entries.
 */
package GUI;

import android.graphics.Matrix;

public class MultMatrix extends Matrix {

	/**
	 * Both branches give start + (end - start) * time, a plain linear blend.
	 */
	private float interpolateValues(float start, float end, float time) {
		float ret = 0;
		if(end > start) {
			ret = (start + (end - start) * time);
		}
		else {
			ret = (start - (start - end) * time);
		}
		return ret;
	}
	
	/**
	 * Translations are divided by their scale, blended linearly, then multiplied back by the
	 * blended scale through postScale. Example: going from scale 1 and offset 0 to scale 2 and
	 * offset 100, at time 0.5 the pre-scale offsets 0 and 50 blend to 25, the scale is 1.5, and
	 * the final offset is 37.5.
	 */
	public void interpolate(Matrix a, Matrix b, float time) {
		float[] va = new float[9];
		float[] vb = new float[9];
		a.getValues(va);
		b.getValues(vb);
		float tX = va[Matrix.MTRANS_X];
		float tY = va[Matrix.MTRANS_Y];
		float t2X = vb[Matrix.MTRANS_X];
		float t2Y = vb[Matrix.MTRANS_Y];
		float sX = va[Matrix.MSCALE_X];
		float sY = va[Matrix.MSCALE_Y];
		float s2X = vb[Matrix.MSCALE_X];
		float s2Y = vb[Matrix.MSCALE_Y];
		
		tX /= sX;
		tY /= sY;
		t2X /= s2X;
		t2Y /= s2Y;
		
		float nSX = interpolateValues(sX, s2X, time);
		float nSY = interpolateValues(sY, s2Y, time);
		
		float nTX = tX * (1 - time) + t2X * time;
		float nTY = tY * (1 - time) + t2Y * time;
		
		Matrix p = new Matrix();
		p.setTranslate(nTX, nTY);
		p.postScale(nSX, nSY);
		
		set(p);
		
	}
	
}
