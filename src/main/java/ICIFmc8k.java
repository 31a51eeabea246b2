/*
 * Drives a smart card over javax.smartcardio with raw APDUs. It formats the card into a fixed
 * layout of key objects and short-ID elementary files, and later stores and reads back an X.509
 * certificate, an RSA key pair, a title and PINs. Each public operation takes a Card, opens
 * exclusive access, selects the MF and then calls private command helpers in a fixed order, ending
 * exclusive access in a finally block even on early return. Helpers return false or null as soon
 * as RC.Check rejects a status word, and callers stop at that first failure. The EF sizes set in
 * ICFormat equal the byte counts later written by ICImportCert, ICImportKey and ICTitle, so both
 * sides must change together.
 */
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class ICIFmc8k extends ICIF
{

/**
 * Values 0x01 to 0x04 match the literal numbers used for the DES key, PIN and RSA key objects; the
 * rest are short EF identifiers passed to CreateEF, UpdateBinary and ReadBinary.
 */
private static final int FID_KEYDES=   0x01;
private static final int FID_KEYPIN=   0x02;
private static final int FID_KEYRSAEX= 0x03;
private static final int FID_KEYRSASIG=0x04;
private static final int FID_INFORSAEX=0x05;
private static final int FID_INFORSASIG=0x06;
private static final int FID_CARDID=   0x07;
private static final int FID_CARDCF=   0x08;
private static final int FID_CMAPFILE= 0x09;
private static final int FID_CARDAPPS= 0x0A;
private static final int FID_STATUSCHECKA= 0x0B;
private static final int FID_STATUSCHECKU= 0x0C;
private static final int FID_CONTAINER=0x0D;
private static final int FID_CARDTITLE=0x0E;
private static final int FID_FILENAME= 0x0F;
/**
 * Eight consecutive identifiers, 0x12 to 0x19, one per 512-byte certificate block; the highest
 * still fits the five-bit short identifier.
 */
private static final int FID_EFBLK=    0x12; //+0 .. +7


/**
 * Maps only the low nibble to a lowercase ASCII hex digit and drops the high nibble, so 0x3C gives
 * 'c' and 0x05 gives '5'.
 */
private static byte hex(byte i)
{
 if((i&0x0F)<10)return (byte)((i&0x0F)+'0');
 return (byte)(((i&0x0F)-10)+'a');
}



/**
 * Per ISO 7816-4, a SELECT with P1 and P2 zero and no data selects the MF; every public operation
 * starts here.
 */
private static boolean SelectMF(CardChannel c) throws Exception
{
CommandAPDU in;
ResponseAPDU out;

 in=new CommandAPDU(0x00,0xa4,0x00,0x00);
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return false;
 return true;
}

/**
 * Proprietary class 0x80 command; its status goes to RC.Check together with 0x9002, unlike the
 * one-argument form used elsewhere.
 */
private static boolean FormatMF(CardChannel c) throws Exception
{
CommandAPDU in;
ResponseAPDU out;

 in=new CommandAPDU(0x80,0x08,0x00,0x00);
 out=c.transmit(in);
 if( RC.Check(out.getSW(),0x9002)==false) return false;
 return true;
}


/**
 * VERIFY with the PIN as ASCII bytes; ORing 0x80 into the id gives P2, so id 16 becomes 0x90 and
 * id 2 becomes 0x82.
 */
private static boolean AuthenticatePin(CardChannel c,int id,String pin) throws Exception
{
CommandAPDU in;
ResponseAPDU out;

 id|=0x80;     

 in=new CommandAPDU(0x00,0x20,0x00,id,pin.getBytes("US-ASCII"));
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return false;
 return true;
}

/**
 * Uses the same id encoding as AuthenticatePin with a proprietary class byte; callers verify the
 * current PIN first in the same exclusive session.
 */
private static boolean SetPin(CardChannel c,int id,String pin) throws Exception
{
CommandAPDU in;
ResponseAPDU out;
  
 id|=0x80;  
 
 in=new CommandAPDU(0x80,0x32,0x00,id,pin.getBytes("US-ASCII"));
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return false;
 return true;
}

/**
 * GET CHALLENGE asks for 8 bytes, exactly one DESede block for the ECB encryption in ICUnblock.
 */
private static byte[] GetChallenge(CardChannel c) throws Exception
{
CommandAPDU in;
ResponseAPDU out;

 in=new CommandAPDU(0x00,0x84,0x00,0x00,8);
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return null;
 return RC.Success(out.getData());
}

/**
 * EXTERNAL AUTHENTICATE against reference 0x81, the reference under which CreateDESKey writes its
 * key.
 */
private static boolean AuthenticateChallenge(CardChannel c,byte[] data) throws Exception
{ 
CommandAPDU in;
ResponseAPDU out;

 in=new CommandAPDU(0x00,0x82,0x00,0x81,data);
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return false;
 return true;
}

/**
 * Targets reference 0x82, the PIN object that CreatePIN writes and that id 2 addresses through
 * AuthenticatePin and SetPin.
 */
private static boolean UnlockKey(CardChannel c) throws Exception
{
CommandAPDU in;
ResponseAPDU out;

 in=new CommandAPDU(0x80,0x54,0x00,0x82);
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return false;
 return true;
}

/**
 * Keeps the low 8 bits of each element, so (byte)0x80 stored as the short -128 comes back as byte
 * 0x80.
 */
private static byte[] ShortToByte(short[] s)
{
byte[] b;
int i;

 b=new byte[s.length];
 for(i=0;i<s.length;i++)
  {
   b[i]=(byte)s[i];
  }

 return b;
}

/**
 * Creates the key object from an 11-byte header, then writes the first 16 bytes of des under
 * reference 0x81, so des needs at least 16 bytes; later bytes, such as the copy made by
 * GenerateDesKey, are not sent.
 */
private static boolean CreateDESKey(CardChannel c,byte[] des,boolean readOnly) throws Exception
{
short[] data={0x04,0x00,0x08,0x00,(byte)0x80,(byte)0x80,0x00,0x01,(byte)0x01,(byte)0x8a,0x08};
CommandAPDU in;
ResponseAPDU out;
byte[] tmp;
int i;

 // The read-only header differs from the normal header in this one byte only.
 if(readOnly) data[2]=0x04;

 in=new CommandAPDU(0x80,0x04,0x00,0x00, ShortToByte(data));
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return false;

 tmp=new byte[16];
 for(i=0;i<16;i++)
  {
   tmp[i]=des[i];
  }

 in=new CommandAPDU(0x80,0x34,0x00,0x81, tmp);
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return false;
 return true;
}


/**
 * Creates the PIN object, then writes a fixed initial PIN under reference 0x82; as in
 * CreateDESKey, readOnly changes only header byte 2.
 */
private static boolean CreatePIN(CardChannel c,boolean readOnly) throws Exception
{
short[] data={0x04,0x00,0x18,0x00,0x08,0x00,0x00,0x02,0x00,(byte)0x8a,0x10};
CommandAPDU in;
ResponseAPDU out;

 if(readOnly) data[2]=0x04;

 in=new CommandAPDU(0x80,0x04,0x00,0x00, ShortToByte(data));
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return false;
 in=new CommandAPDU(0x80,0x34,0x00,0x82, "iCanal".getBytes("US-ASCII"));
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return false;
 return true;
}

/**
 * Header byte 7 carries the key number and byte 4 changes with readOnly.
 */
private static boolean CreateRSAKey(CardChannel c,int id,boolean readOnly) throws Exception
{
short[] data={(byte)0x80,(byte)0x80,0x04,0x00,0x18,0x00,0x00,0x00,0x02,0x00,(byte)0x82,0x00,0x02};
CommandAPDU in;
ResponseAPDU out;
byte[] tmp;
int i;

 data[7]=(byte)id;
 if(readOnly) data[4]=0x04;
  
 in=new CommandAPDU(0x80,0x02,0x00,0x00, ShortToByte(data));
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return false;

 tmp=new byte[130];
 tmp[0]=(byte)0x70;
 tmp[1]=(byte)0x80;
 for(i=2;i<130;i++) tmp[i]=0x00;

 // Both writes send 0x70, 0x80 and 128 zero bytes, the same layout UpdateKeyRecord builds for 1024
 // bits, with P2 = id<<3 (key 3 gives 0x18, key 4 gives 0x20); the second status goes to RC.Check
 // with 0x6381.
 in=new CommandAPDU(0x00,0xd2,0x00,(id<<3), tmp);
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return false;

 tmp=new byte[130];
 tmp[0]=(byte)0x70;
 tmp[1]=(byte)0x80;
 for(i=2;i<130;i++) tmp[i]=0x00;

 in=new CommandAPDU(0x00,0xd2,0x00,(id<<3), tmp);
 out=c.transmit(in);
 if( RC.Check(out.getSW(),0x6381)==false) return false;
 return true;
}

/**
 * Builds a 13-byte big-endian header: access at 0-1, times at 2-3, total at 4-5, id at 6-7, size
 * at 9-10, with bytes 8, 11 and 12 zero. The literals 69, 11 and 184 are always overwritten. For
 * example, CreateEF(c,0x07,0x10,0,1024,3072) sends 00 00 04 00 0C 00 00 07 00 00 10 00 00.
 */
private static boolean CreateEF(CardChannel c,int id,int size,int access,int times,int total) throws Exception
{
short[] data={0,0,0,69,0,0,0,0,0,11,(byte)184,0,0};
CommandAPDU in;
ResponseAPDU out;

 data[0]=(byte)( access >> 8 );
 data[1]=(byte)( access & 0xFF );

 data[2]=(byte)( times >> 8 );
 data[3]=(byte)( times& 0xFF );

 data[4]=(byte)( total>> 8 );
 data[5]=(byte)( total& 0xFF );

 data[6]=(byte)( id  >> 8 );
 data[7]=(byte)( id  & 0xFF );

 data[9]=(byte)( size >> 8 );
 data[10]=(byte)(size & 0xFF );
  
 in=new CommandAPDU(0x80,0x02,0x00,0x00, ShortToByte(data));
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return false;
 return true;
}

/**
 * P1 = 0x80|id addresses the EF by short identifier at offset 0, so each call writes from the
 * start; for data over 255 bytes, such as the 512-byte certificate blocks, CommandAPDU uses
 * extended length encoding.
 */
private static boolean UpdateBinary(CardChannel c,int id,byte[] data) throws Exception
{
CommandAPDU in;
ResponseAPDU out;

 in=new CommandAPDU(0x00,0xd6,0x80|id,0x00,data );
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return false;
 return true;
}

/**
 * Reads num bytes from offset 0 of the short-ID file and returns null when RC.Check rejects the
 * status.
 */
private static byte[] ReadBinary(CardChannel c,int id,int num) throws Exception
{
CommandAPDU in;
ResponseAPDU out;

 in=new CommandAPDU(0x00,0xB0,0x80|id,0x00,num );
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return null;
 return RC.Success(out.getData());
}

private static boolean UpdateKeyRecord(CardChannel c,int keyid,int recno,byte[] data,int bits) throws Exception
{
int l;
byte tmp[];
CommandAPDU in;
ResponseAPDU out;

 // Returns RC.Set(RC.ERROR_INVALID_PARAM) unless bits is 512 or 1024 and data holds exactly 64 or
 // 128 bytes. The record is 0x70, the length, then the data.
 if (bits!=512 && bits!=1024) return RC.Set(RC.ERROR_INVALID_PARAM);      
 tmp=null;  

 // For 512 bits the record is 66 bytes: 0x70, 0x40, then the 64 data bytes.
 if(bits==512)
  {
   if(data.length!=64) return RC.Set(RC.ERROR_INVALID_PARAM);
   tmp=new byte[66];        
   tmp[0]=(byte)0x70;
   tmp[1]=(byte)0x40;
   for(l=0;l<0x40;l++) tmp[l+2]=data[l];
  }

 if(bits==1024)
  {
   if(data.length!=128) return RC.Set(RC.ERROR_INVALID_PARAM);
   tmp=new byte[130];        
   tmp[0]=(byte)0x70;
   tmp[1]=(byte)0x80;
   for(l=0;l<0x80;l++) tmp[l+2]=data[l];
  }

 // UPDATE RECORD of record recno with P2 = (keyid<<3)|4, so key 3 gives 0x1C.
 in=new CommandAPDU(0x00,0xdc,recno,(keyid<<3)|4,tmp);
 out=c.transmit(in);
 if( RC.Check(out.getSW())==false) return false;
 return true;
}



/**
 * Fills all of des from SecureRandom, then copies bytes 0-7 over 16-23, so the third 8-byte part
 * of the DESede key equals the first. des must hold at least 24 bytes; ICUnblock needs all 24,
 * while CreateDESKey stores only the first 16.
 */
@Override
public void GenerateDesKey(byte[] des) throws Exception
{
SecureRandom sr;

 sr=new SecureRandom();

 sr.nextBytes(des);
 des[16]=des[0];
 des[17]=des[1];
 des[18]=des[2];
 des[19]=des[3];
 des[20]=des[4];
 des[21]=des[5];
 des[22]=des[6];
 des[23]=des[7];
}

/**
 * Verifies ids 16 and 17 before changing either, so a refused old PIN leaves both unchanged; id 17
 * is retried with a fixed literal PIN, and both end up as pin_new.
 */
@Override
public boolean ICChangeCardKey(Card card, String pin_old,  String pin_new) throws Exception
{
CardChannel c;

 c=card.getBasicChannel();
 card.beginExclusive();
 try
 {

 if( SelectMF(c)==false) return false;

 if( AuthenticatePin(c,16,pin_old)==false) return false;

 if( AuthenticatePin(c,17,pin_old)==false) 
  { 
   if( AuthenticatePin(c,17,"1234")==false) return false; 
  }

 if( SetPin(c,16,pin_new)==false) return false;

 if( SetPin(c,17,pin_new)==false) return false;

 }
 finally {card.endExclusive();}

 return RC.Success();
}

/**
 * After PIN 16 verifies and the MF is formatted, objects are created in a fixed order: DES key,
 * PIN, RSA keys 3 and 4, then the EFs. readOnly sets most total arguments to 1024, so INFORSAEX
 * gets 1024 instead of 6144.
 */
@Override
public boolean ICFormat(Card card, String pin_old, byte[] des, boolean readOnly) throws Exception
{
CardChannel c;
Random r;
int len,w;
byte data[];
int i;



 c=card.getBasicChannel();

 card.beginExclusive();
 try
 {

 if( SelectMF(c)==false) return false;

 if( AuthenticatePin(c,16,pin_old)==false) return false;

 if( FormatMF(c)==false) return false;

 /*
  * DES KEY
  */

 if( CreateDESKey(c,des,readOnly)==false) return false;
   
 /*  
  * PIN
  */

 if( CreatePIN(c,readOnly)==false) return false;
  
 /*
  * RSA KEY
  */
 if( CreateRSAKey(c,3,readOnly)==false) return false;
 if( CreateRSAKey(c,4,readOnly)==false) return false;

 /*
  * INFORSAEX
  */
 if(readOnly) len=1024; else len=1024*6;
 // 0x88 bytes fit the 8-byte header and 128-byte modulus written by ICImportKey; nothing is
 // written here.
 if( CreateEF(c,FID_INFORSAEX,0x88,0x0000,   1024, len)==false) return false;

 /*
  * INFORSASIG
  */
 if(readOnly) len=1024; else len=1024*6;
 if( CreateEF(c,FID_INFORSASIG,0x88,0x0000,  1024, len)==false) return false;

 /*
  * CARDID
  */
 if(readOnly) len=1024; else len=1024*3;
 if( CreateEF(c,FID_CARDID,0x10,    0x0000,  1024, len)==false) return false;

 r=new Random(); 
 data=new byte[0x10];
 r.nextBytes(data);
 if( UpdateBinary(c,FID_CARDID,data)==false) return false;

 /*
  * CARDCF
  */
 if( CreateEF(c,FID_CARDCF,0x16,            0x0000,  1024, 1024*7)==false) return false; 
 // Each fill buffer is exactly the size passed to the CreateEF just before it.
 data=new byte[0x16];
 for(i=0;i<0x16;i++) data[i]=0x00;
 if( UpdateBinary(c,FID_CARDCF,data)==false) return false;

 /*
  * CMAPFILE
  */
 if(readOnly) len=1024; else len=1024*7;
 if( CreateEF(c,FID_CMAPFILE,0x56,          0x0000,  1024, len)==false) return false;
 data=new byte[0x56];
 for(i=0;i<0x56;i++) data[i]=0x00;
 if( UpdateBinary(c,FID_CMAPFILE,data)==false) return false;

 /*
  * CARDAPPS
  */
 if(readOnly) len=1024; else len=1024*7;
 if( CreateEF(c,FID_CARDAPPS,  0x2D,        0x0000,  1024, len)==false) return false;
 data=new byte[0x2D];
 // The same nine bytes are rewritten by ICImportCert and checked by ICGetCert, which returns null
 // if they differ.
 data[0]=(byte)109;
 data[1]=(byte)115;
 data[2]=(byte)99;
 data[3]=(byte)112;
 data[4]=(byte)0;
 data[5]=(byte)0;
 data[6]=(byte)0;
 data[7]=(byte)0;
 data[8]=(byte)2;
 for(i=9;i<0x2D;i++) data[i]=0x00;
 if( UpdateBinary(c,FID_CARDAPPS,data)==false) return false; 

 /*
  * STATUSCHECKA
  */
 if( CreateEF(c,FID_STATUSCHECKA,      1,   0x0800,  1024, 1024)==false) return false;

 /*
  * STATUSCHECKU
  */ 
 if( CreateEF(c,FID_STATUSCHECKU,      1,   0x1000,  1024, 1024)==false) return false;

 /*
  * CONTAINER
  */
 if(readOnly) len=1024; else len=1024*7;
 // Four bytes, the length of the record ICImportKey writes.
 if( CreateEF(c,FID_CONTAINER,         0x4,   0x0000,  1024, len)==false) return false;
 data=new byte[0x04];
 for(i=0;i<0x04;i++) data[i]=0x00;
 if( UpdateBinary(c,FID_CONTAINER,data)==false) return false;

 /*
  * CARDTITLE
  */ 
 if(readOnly) len=1024; else len=0;
 // The total is 0 here when not readOnly, unlike the other EFs; 0x48 is the only title length
 // ICTitle accepts.
 if( CreateEF(c,FID_CARDTITLE,           0x48,   0x0000,  1024, len)==false) return false;
 data=new byte[0x48];
 for(i=0;i<0x48;i++) data[i]=0x00;
 if( UpdateBinary(c,FID_CARDTITLE,data)==false) return false;

 /*
  * EF BLOCKS for the certificate
  */
 for(w=0;w<8;w++)
  {
   if(readOnly) len=1024; else len=1024*6;
   // Eight 512-byte EFs hold 4096 bytes, the certificate limit ICImportCert enforces.
   if( CreateEF(c,FID_EFBLK+w,0x200,          0x0000,  1024, len)==false) return false;
  }


 if(readOnly) len=1024; else len=1024*7;
  /*
   * CREATE THE FILENAME FILE
   */
  if( CreateEF(c,FID_FILENAME,           0x68,   0x0000,  1024, len)==false) return false;
  // An all-zero header fails ICGetCert's magic check, so a freshly formatted card reads back an
  // empty certificate.
  data=new byte[0x68];
  for(i=0;i<0x68;i++) data[i]=0x00;
  if( UpdateBinary(c,FID_FILENAME,data)==false) return false;


 }
 finally {card.endExclusive();}



 return RC.Success();
}

@Override
public boolean ICRewrite(Card card, String pin_old) throws Exception
{
CardChannel c;

 c=card.getBasicChannel();
 card.beginExclusive();
 try
 {

 if( SelectMF(c)==false) return false;

 if( AuthenticatePin(c,16,pin_old)==false) return false;


 }
 finally {card.endExclusive();}



 return RC.Success();
}

/**
 * Rewrites CARDAPPS, then the 104-byte FILENAME header, then each 512-byte block in use.
 */
@Override
public boolean ICImportCert(Card card, X509Certificate cert) throws Exception
{
CardChannel c;
byte fileinfo[];
byte cardapps[];
byte cert_enc[];
byte block[];
int flag;
int i;

 fileinfo=new byte[104];
 
 c=card.getBasicChannel();

 card.beginExclusive();
 try
 {

 if( SelectMF(c)==false) return false;

 cardapps=new byte[45];
 cardapps[0]=(byte)109;
 cardapps[1]=(byte)115;
 cardapps[2]=(byte)99;
 cardapps[3]=(byte)112;
 cardapps[4]=(byte)0;
 cardapps[5]=(byte)0;
 cardapps[6]=(byte)0;
 cardapps[7]=(byte)0;
 cardapps[8]=(byte)2;
 for(i=9;i<45;i++) cardapps[i]=0;
 if( UpdateBinary(c,FID_CARDAPPS,cardapps)==false) return false;
 
 for(i=0;i<104;i++) fileinfo[i]=0;
 // Layout read back by ICGetCert: magic at 0-4, byte 9 set to 1, block bitmap at 10, big-endian
 // length at 11-12; bytes 5 and 8 stay zero as ICGetCert requires.
 fileinfo[0]=(byte)'k';
 fileinfo[1]=(byte)'x';
 fileinfo[2]=(byte)'c';
 fileinfo[3]=(byte)'0';
 fileinfo[4]=(byte)'0';
 fileinfo[9]=(byte)1;
 cert_enc=cert.getEncoded();

 // 4096 is 8 blocks of 512 bytes; this check comes after CARDAPPS is rewritten but before the
 // header or blocks change.
 if(cert_enc.length>4096) return RC.Set(RC.ERROR_NOT_ENOUGH_EEPROM);

 /* one bit per used 512-byte block */
 flag=0x00;
 // Bit i is set when the certificate reaches into block i: 1200 bytes give flag 7, exactly 1024
 // bytes give flag 3.
 for(i=0;i<8;i++)
  {
   if(cert_enc.length > 0x0200*i) flag+=1<<i;
  }

 fileinfo[10]=(byte)flag;

 fileinfo[11]=(byte)(cert_enc.length>>8);
 fileinfo[12]=(byte)(cert_enc.length & 0xFF);

 if( UpdateBinary(c,FID_FILENAME,fileinfo)==false) return false; 

 block=new byte[0x0200];
 // Full blocks are copied whole; the last is copied to the end and zero-padded, so 1200 bytes
 // leave 176 data bytes and 336 zeros in block 2.
 for(i=0;i<8;i++)
  {
   if(cert_enc.length > 0x0200*i)
    {
     if(cert_enc.length > 0x0200*(i+1))
     {
      for(flag=0;flag<0x0200;flag++) block[flag]=cert_enc[(i*0x0200)+flag];
     } else {
      for(flag=0;flag<cert_enc.length-(0x0200*i);flag++) block[flag]=cert_enc[(i*0x0200)+flag];
      for(flag=cert_enc.length-(0x0200*i);flag<0x0200;flag++) block[flag]=0;
     }

    if( UpdateBinary(c,FID_EFBLK+i,block)==false) return false;
   }
  }


 }
 finally {card.endExclusive();}



 return RC.Success();
}


/**
 * Returns null if the MF select, the CARDAPPS read or check, or a flagged block read fails;
 * returns an empty array if the header lacks the magic, byte 5 or 8 is nonzero, or the length is
 * 0.
 */
@Override
public byte[] ICGetCert(Card card) throws Exception
{
CardChannel c;
byte fileinfo[]=null;
byte block[]=null;
byte ret[];
int flag,segs,length;
int i;

 c=card.getBasicChannel();

 card.beginExclusive();
 try
 {


 RC.Set(RC.ERROR_FAIL);

 if( SelectMF(c)==false) return null;

 // Only 36 of the 45 bytes are read, and only the first nine are compared.
 block=ReadBinary(c,FID_CARDAPPS, 36);
 if(block==null) return null;
 if(block[0]!=109) return null;
 if(block[1]!=115) return null;
 if(block[2]!=99) return null;
 if(block[3]!=112) return null;
 if(block[4]!=0) return null;
 if(block[5]!=0) return null;
 if(block[6]!=0) return null;
 if(block[7]!=0) return null;
 if(block[8]!=2) return null;

 fileinfo=ReadBinary(c,FID_FILENAME,104);
 if( fileinfo==null)
 { 
  System.out.println("FID_FILENAME Can't Read");  
  System.out.println(RC.GetMessage());  
  return RC.Set(RC.ERROR_FAIL,null);
 }



 if(fileinfo[0]!=(byte)'k'){return new byte[0];}
 if(fileinfo[1]!=(byte)'x'){return new byte[0];}
 if(fileinfo[2]!=(byte)'c'){return new byte[0];}
 if(fileinfo[3]!=(byte)'0'){return new byte[0];}
 if(fileinfo[4]!=(byte)'0'){return new byte[0];}
 if(fileinfo[5]!=(byte)0){return new byte[0];}

 if(fileinfo[8]!=(byte)0)
  {
    return new byte[0];
  }

 // If bit 7 is set, flag becomes negative as an int, but the bit tests below still see bit 7.
 flag=fileinfo[10];  

 // Rebuilds the unsigned length from signed bytes: for 0x04 and 0xB0 it computes 4*256 + (-80) +
 // 256 = 1200.
 length=fileinfo[11];
 if(fileinfo[11]<0) length+=256;
 length=(length*256)+fileinfo[12];
 if(fileinfo[12]<0) length+=256;

 if(length==0){return new byte[0];}

 ret=new byte[length];

 // Copies each flagged block only up to length, which drops the zero padding; blocks whose bit is
 // clear stay zero in ret.
 for(segs=0;segs<8;segs++)
 {
  if((flag & (1<<segs))!=0)
  {
   block=ReadBinary(c,FID_EFBLK+segs,0x0200);
   if(block==null)
    {
     return RC.Set(RC.ERROR_UNEXPECTED,null);
    }
   for(i=0;i<0x0200;i++) if((segs*0x0200)+i<length) { ret[(segs*0x0200)+i]=block[i]; }
  }
 }


 }
 finally {card.endExclusive();}


 return RC.Success(ret);
}


/**
 * Returns the read bytes, the written title passed through RC.Success, or null on failure.
 */
@Override
public byte[] ICTitle(Card card, byte[] title,boolean read) throws Exception
{
CardChannel c;

 c=card.getBasicChannel();

 card.beginExclusive();
 try
 {

 if( SelectMF(c)==false) return null;

 // If read is true the title is read and the title argument is ignored. Otherwise exactly 0x48
 // bytes are written.
 if( read==true) return ReadBinary(c,FID_CARDTITLE,0x48);

 if( title.length!=0x48) return RC.Set(RC.ERROR_INVALID_PARAM,null);

 if( UpdateBinary(c,FID_CARDTITLE,title)==false) return null;

 title=RC.Success(title);

 }
 finally {card.endExclusive();} 

 return title;
}

/**
 * Checks key size and PIN length before touching the card, verifies PIN 2, then writes INFORSAEX,
 * key 3 records 1 and 2, CONTAINER and CMAPFILE in turn; a failure midway leaves earlier writes in
 * place.
 */
@Override
public boolean ICImportKey(Card card, X509Certificate cert,RSAPrivateKey rsa,String pin_secondary) throws Exception
{
CardChannel c;
byte tmp[];
byte[] data;
byte[] bigint;
byte[] exponent;
int mod_len;
int i;

 // Rounds the bit length up to whole bytes, so a 1024-bit modulus gives 128.
 mod_len=(rsa.getModulus().bitLength()+7)/8;
 if(mod_len!=(512/8) && mod_len!=(1024/8)) return RC.Set(RC.ERROR_NOT_SUPPORT_KEYSIZE);

 if(pin_secondary.length()>16) return RC.Set(RC.ERROR_PIN_LENGTH);

 c=card.getBasicChannel();
 card.beginExclusive();
 try
 {

 if( SelectMF(c)==false) return false;

 if( AuthenticatePin(c,2,pin_secondary)==false) return false;

 tmp=null;
 // BigInteger.toByteArray adds a leading zero sign byte when the top bit is set, so a full
 // 1024-bit modulus arrives as 129 bytes and is trimmed to 128.
 bigint=rsa.getModulus().toByteArray();
 if(bigint.length==(512/8) || bigint.length==(1024/8)) tmp=bigint;
 if(bigint.length==(512/8)+1 && bigint[0]==0)
  {
   tmp=new byte[512/8];
   for(i=0;i<(512/8);i++) tmp[i]=bigint[i+1];
  }    
 if(bigint.length==(1024/8)+1 && bigint[0]==0)
  {
   tmp=new byte[1024/8];
   for(i=0;i<(1024/8);i++) tmp[i]=bigint[i+1];
  }    
 if(tmp==null) return RC.Set(RC.ERROR_INVALID_PARAM);

 /*
  * INFORSAEX: modulus and public exponent, little-endian
  */
      data=new byte[0x88];
      // Header byte 1 is 2 for 512-bit and 4 for 1024-bit keys; the modulus is stored
      // byte-reversed from offset 8, and a 512-bit key leaves the upper 64 bytes zero.
      if(tmp.length==64){
      data[0]=0;
      data[1]=2;
      data[2]=0;
      data[3]=0;
      for(i=0;i<64;i++) data[i+8]=tmp[63-i];
      for(i=64;i<128;i++) data[i+8]=0;
      }
      if(tmp.length==128){
      data[0]=0;
      data[1]=4;
      data[2]=0;
      data[3]=0;
      for(i=0;i<128;i++) data[i+8]=tmp[127-i];}

      // The exponent comes from the certificate, which must hold an RSA key or the cast throws,
      // and is stored little-endian in bytes 4-7; 65537 gives 01 00 01, so bytes 4-7 become 01 00
      // 01 00.
      exponent=((RSAPublicKey)cert.getPublicKey()).getPublicExponent().toByteArray();
      if(exponent.length>5) {return RC.Set(RC.ERROR_NOT_SUPPORT_PUBLICKEY);}
      if(exponent.length==5 && exponent[0]!=0) {return RC.Set(RC.ERROR_NOT_SUPPORT_PUBLICKEY);}
      if(exponent.length==5){ data[4]=exponent[4]; data[5]=exponent[3];
                                 data[6]=exponent[2]; data[7]=exponent[1]; }
      if(exponent.length==4 ){ data[4]=exponent[3]; data[5]=exponent[2];
                                 data[6]=exponent[1]; data[7]=exponent[0]; }
      if(exponent.length==3 ){ data[4]=exponent[2]; data[5]=exponent[1];
                                 data[6]=exponent[0]; data[7]=0; }
      if(exponent.length==2 ){ data[4]=exponent[1]; data[5]=exponent[0];
                                 data[6]=0; data[7]=0; }
      if(exponent.length==1 ){ data[4]=exponent[0]; data[5]=0;
                                 data[6]=0; data[7]=0; }


   if( UpdateBinary(c,FID_INFORSAEX, data)==false) return false;

 /*
  * KEY SEG1: modulus
  */
 if( UpdateKeyRecord(c,3,1,tmp,mod_len*8)==false) return false;

 tmp=null;
 // Normalises the private exponent to mod_len big-endian bytes, dropping a leading sign byte or
 // left-padding, so 62 bytes for a 64-byte modulus start with two zeros.
 bigint=rsa.getPrivateExponent().toByteArray();

 if(mod_len==64)
 {
  tmp=new byte[64];
  if(bigint.length==65)
   {
    for(i=0;i<64;i++) tmp[i]=bigint[i+1];
   }
  if(bigint.length==64)
   {
    tmp=bigint;
   }
  // A shorter private exponent is left-padded with zeros to mod_len bytes.
  if(bigint.length< 64)
   {
    for(i=0;i<64;i++)
     {
      if(i<(64-bigint.length)) { tmp[i]=0; }
      else {tmp[i]=bigint[i+bigint.length-64];}
     }
   }
  }

 if(mod_len==128)
 {
  tmp=new byte[128];
  if(bigint.length==129)
   {
    for(i=0;i<128;i++) tmp[i]=bigint[i+1];
   }
  if(bigint.length==128)
   {
    tmp=bigint;
   }
  if(bigint.length<128)
   {
    for(i=0;i<128;i++)
     {
      if(i<(128-bigint.length)) { tmp[i]=0; }
      else {tmp[i]=bigint[i+bigint.length-128];}
     }
   }
  }


 if(tmp==null) return RC.Set(RC.ERROR_INVALID_PARAM);
 /*
  * KEY SEG2: private exponent
  */
 if( UpdateKeyRecord(c,3,2,tmp,mod_len*8)==false) return false;

 // Byte 2 is 2 for a 512-bit key and 4 for a 1024-bit key, as in INFORSAEX byte 1.
 tmp=new byte[4];
 tmp[0]=1;
 tmp[1]=1;
 tmp[2]=4;
 if(mod_len==64) {tmp[2]=2;}
 tmp[3]=0;

 /*
  * KEYINFORECORD
  */
 if( UpdateBinary(c,FID_CONTAINER, tmp)==false) return false;

   
      // Turns 36 random bytes into hex characters stored as a character and a zero byte each in
      // bytes 0-71; hyphens replace characters 8, 13, 18 and 23.
      SecureRandom sr;

      sr=new SecureRandom();
      tmp=new byte[36];
      sr.nextBytes(tmp);

      data=new byte[86];

      /* random container name as hex characters */
      for(i=0;i<36;i++)
      {
       data[(i*2)+0]=hex(tmp[i]);
       data[(i*2)+1]=0;
      }
      data[16]='-';
      data[26]='-';
      data[36]='-';
      data[46]='-';
  

      // The record fills exactly the 0x56 bytes ICFormat gives CMAPFILE; byte 85 carries 2 or 4 by
      // key size.
      for(i=72;i<86;i++) data[i]=0;
      data[80]=3;
      if(mod_len==64){ data[85]=2;}
      if(mod_len==128){ data[85]=4;}

   if( UpdateBinary(c,FID_CMAPFILE, data)==false) return false;

 }
 finally {card.endExclusive();} 

 return RC.Success(); 
}

/**
 * Changes only PIN id 2, the one ICImportKey verifies and ICUnblock resets.
 */
@Override
public boolean ICChangePin(Card card, String pin_old,String pin_new) throws Exception
{
CardChannel c;

 c=card.getBasicChannel();
 card.beginExclusive();
 try
 {

 if( SelectMF(c)==false) return false;

 if( AuthenticatePin(c,2,pin_old)==false) return false;

 if( SetPin(c,2,pin_new)==false) return false;

 }
 finally {card.endExclusive();} 

 return RC.Success(); 
}

/**
 * Authenticates by encrypting the card's challenge with the DES key, then unlocks reference 0x82
 * and sets PIN 2. DESedeKeySpec needs at least 24 bytes, and the first 16 must match what
 * CreateDESKey stored.
 */
@Override
public boolean ICUnblock(Card card, byte[] des,String pin_new) throws Exception
{
DESedeKeySpec desKeySpec;
SecretKey desKey;
SecretKeyFactory keyFactory;
Cipher c;
byte[] ref;
CardChannel sc;

 desKeySpec=new DESedeKeySpec(des);
 keyFactory= SecretKeyFactory.getInstance("DESede");
 desKey=keyFactory.generateSecret(desKeySpec);

 // ECB with NoPadding works only because the challenge is exactly one 8-byte block; any other
 // length makes doFinal throw.
 c=Cipher.getInstance("DESede/ECB/NoPadding");
 c.init(Cipher.ENCRYPT_MODE,desKey);
 
 ref=null;

 sc=card.getBasicChannel();
 card.beginExclusive();
 try
 {

 if( SelectMF(sc)==false) return false;

 if( (ref=GetChallenge(sc))==null) return false;

 if( AuthenticateChallenge(sc,c.doFinal(ref))==false) return false;

 if( UnlockKey(sc)==false) return false;  

 if( SetPin(sc,2,pin_new)==false) return false;

 }
 finally {card.endExclusive();} 



 return RC.Success();
}

}
