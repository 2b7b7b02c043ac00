/*
 * Carries a direction flag plus the modulus and exponent of an RSA key as public fields filled by
 * the constructor.
 */
package unnamed;

public final class RsaParams 
{
    public boolean forEncryption; 
    public BigNumber modulus;
    public BigNumber exponent;
    

    public RsaParams(boolean forEncryption, BigNumber modulus, BigNumber exponent)
    {
        this.forEncryption = forEncryption;
        this.modulus =  modulus;
        this.exponent = exponent;
    }
    
}
