/*
 * Emulates a command-driven coprocessor at a high level. write() takes an opcode, folds aliases
 * through canonical(), and gathers the little-endian parameter words that words() calls for.
 * execute() then stores 16-bit results, which read() hands back one byte at a time. Command 0x02
 * stores the centre and two angles that 0x06, 0x0e and the raster commands 0x0a/0x1a reuse.
 */
package com.example.gbemu;

final class Dsp1Hle {
    private final byte[] in=new byte[32],out=new byte[32];
    /**
     * cmd is -1 while idle, and need is the number of parameter bytes the current command expects.
     */
    private int cmd=-1,outLen,outPos,inPos,need,centreX,centreY,tiltAngle,rotationAngle;private long commands;
    void reset(){cmd=-1;outLen=outPos=inPos=need=centreX=centreY=tiltAngle=rotationAngle=0;commands=0;}
    int status(){return 0x80;} long commandCount(){return commands;} int currentCommand(){return cmd;}
    /**
     * Masks to a byte, drops unread output and ends its command, ignores 0x80 while idle, then
     * folds the opcode and expects two bytes per word. Zero-word opcodes return straight to idle.
     */
    void write(int data){data&=0xff;if(outPos<outLen){outLen=outPos=0;cmd=-1;}if(cmd<0){if(data==0x80)return;cmd=canonical(data);need=words(cmd)*2;inPos=0;if(need==0)cmd=-1;return;}if(inPos<in.length)in[inPos++]=(byte)data;if(inPos>=need)execute();}
    /**
     * Returns 0x80 when no output is pending. After the last byte of a raster command is read, the
     * next row is built, so raster output continues until the next write; other commands go idle
     * instead.
     */
    int read(){if(outPos<outLen){int v=out[outPos++]&0xff;if(outPos==outLen&&(cmd==0x0a||cmd==0x1a))makeRaster(nextRaster++);else if(outPos==outLen){cmd=-1;outLen=outPos=0;}return v;}return 0x80;}private int nextRaster;
    /**
     * 0x00 multiplies signed 1.15 fractions: 0x4000*0x4000 >> 15 = 0x2000, which is 0.5*0.5 =
     * 0.25.
     */
    private void execute(){commands++;outLen=outPos=0;switch(cmd){case 0x00:int mul=(sw(0)*sw(1))>>15;put(mul);break;
        case 0x02:rotationAngle=w(5);tiltAngle=w(6);centreX=sw(0);centreY=sw(1);put(0);put(0x100);put(centreX);put(centreY);break;
        case 0x03:case 0x13:case 0x23:put(0);put(0);put(0);break;case 0x04:double sa=angle(w(0));int sr=w(1);put(r16(sr*Math.sin(sa)));put(r16(sr*Math.cos(sa)));break;case 0x06:int dx=sw(0)-centreX,dy=sw(1)-centreY;put(dx);put(dy);put(0x100);break;
        // 0x08 outputs twice the squared length, low word first: x=0x100 with y=z=0 gives 0x20000,
        // so the words are 0x0000 then 0x0002. The raster case returns early so that cmd stays set
        // for the rows that follow.
        case 0x08:long x=sw(0),y=sw(1),z=sw(2);long len2=(x*x+y*y+z*z)*2;put((int)len2);put((int)(len2>>>16));break;case 0x0a:case 0x1a:nextRaster=sw(0);makeRaster(nextRaster++);return;case 0x0b:case 0x1b:case 0x2b:put(0);break;case 0x0c:double ca=angle(w(0));int px=sw(1),py=sw(2);put(r16(px*Math.cos(ca)+py*Math.sin(ca)));put(r16(py*Math.cos(ca)-px*Math.sin(ca)));break;case 0x0d:case 0x1d:case 0x2d:put(0);put(0);put(0);break;case 0x0e:put(centreX+sw(0));put(centreY+sw(1));break;case 0x0f:put(0);break;case 0x10:inverse();break;case 0x14:put(sw(0));put(sw(1));put(sw(2));break;case 0x18:case 0x38:long ax=sw(0),ay=sw(1),az=sw(2),ar=sw(3);long e=ax*ax+ay*ay+az*az-ar*ar>>15;if(cmd==0x38)e++;put((int)e);break;case 0x1c:rotate3();break;case 0x20:put(1+((sw(0)*sw(1))>>15));break;case 0x28:put(r16(Math.sqrt((double)sw(0)*sw(0)+(double)sw(1)*sw(1)+(double)sw(2)*sw(2))));break;case 0x2f:put(0x100);break;default:break;}if(outLen==0)cmd=-1;}
    /**
     * Emits four rotation-and-tilt words scaled by k = 256 + line/4, with k at least 1. For row 8
     * with both angles zero, the output is 258, 0, 0, 258.
     */
    private void makeRaster(int line){outLen=outPos=0;double topRotate=angle(rotationAngle),p=Math.cos(angle(tiltAngle)),k=Math.max(1,0x100+(line>>2));int a=r16(k*Math.cos(topRotate)),b=r16(-k*Math.sin(topRotate)*p),c=r16(k*Math.sin(topRotate)),d=r16(k*Math.cos(topRotate)*p);put(a);put(b);put(c);put(d);}
    /**
     * Normalises the magnitude of the reciprocal into [0.5, 1) within 30 steps, then emits it
     * scaled by 32768 together with its exponent. For C=0x4000 and E=0 the value is 0.5 and its
     * inverse is 2; halving twice gives 16384 with exponent 2.
     */
    private void inverse(){int C=sw(0),E=sw(1);if(C==0){put(0x7fff);put(0x2f);return;}double v=C/32768.0*Math.pow(2.0,E);double inv=1.0/v;int ne=0;while(Math.abs(inv)>=1.0&&ne<30){inv*=0.5;ne++;}while(Math.abs(inv)<0.5&&ne>-30){inv*=2.0;ne--;}put(r16(inv*32768.0));put(ne);}
    // Rotates the vector in words 3..5 about the Z, Y and X axes in turn.
    private void rotate3(){double za=angle(w(0)),ya=angle(w(1)),xa=angle(w(2));double vx=sw(3),vy=sw(4),vz=sw(5);double nx=Math.sin(za)*vy+Math.cos(za)*vx,ny=Math.cos(za)*vy-Math.sin(za)*vx;vx=nx;vy=ny;double nz=Math.sin(ya)*vx+Math.cos(ya)*vz;nx=Math.cos(ya)*vx-Math.sin(ya)*vz;vx=nx;vz=nz;ny=Math.sin(xa)*vz+Math.cos(xa)*vy;nz=Math.cos(xa)*vz-Math.sin(xa)*vy;put(r16(vx));put(r16(ny));put(r16(nz));}
    /**
     * put silently drops any word past the 32-byte buffer. angle maps a signed word to radians, so
     * 0x4000 is a quarter turn.
     */
    private int w(int i){return (in[i*2]&0xff)|((in[i*2+1]&0xff)<<8);} private int sw(int i){return (short)w(i);} private void put(int v){if(outLen+2<=out.length){out[outLen++]=(byte)v;out[outLen++]=(byte)(v>>8);}}private static double angle(int d){return ((short)d)*(Math.PI/32768.0);} private static int r16(double v){return (int)Math.round(v);} 
    // Folds alias opcodes onto the command whose handler they share.
    private static int canonical(int d){d&=0xff;switch(d){case 0x05,0x31,0x35:return 0x01;case 0x12,0x22,0x32:return 0x02;case 0x15:return 0x11;case 0x16,0x26,0x36:return 0x06;case 0x19:return 0x1d;case 0x1e,0x2e,0x3e:return 0x0e;case 0x24:return 0x04;case 0x25:return 0x21;case 0x27:return 0x2f;case 0x29:return 0x2d;case 0x2a,0x3a:return 0x1a;case 0x2c:return 0x0c;case 0x30:return 0x10;case 0x33:return 0x03;case 0x34:return 0x14;case 0x39,0x3d:return 0x0d;case 0x3b:return 0x0b;case 0x3c:return 0x1c;}return d;}
    /**
     * Opcodes not listed take no parameters, so write() returns them to idle without executing
     * them.
     */
    private static int words(int c){switch(c){case 0x00,0x04,0x0e:case 0x10,0x20:return 2;case 0x01,0x21,0x11:return 4;case 0x02:return 7;case 0x03,0x13,0x23,0x06:case 0x08,0x0b,0x0c,0x0d,0x1b,0x1d,0x2b,0x2d:case 0x28:return 3;case 0x0a,0x1a,0x0f,0x2f:return 1;case 0x14,0x1c:return 6;case 0x18,0x38:return 4;default:return 0;}}
}
